/*
 * Reads a Standard MIDI File's chunks, turns each track into a list of timed events, then
 * interleaves all tracks by time into one byte stream. parseTracks walks the MTrk chunks and calls
 * parseTrack on each. parseTrack expands running status and keeps only channel, SysEx and tempo
 * events. merge drives one TrackCursor per track, each holding the ticks left until that track's
 * next event. toMidi0 writes the stream with MIDI delta times under a patched header, while toFil
 * replaces deltas with timing bytes computed from the latest tempo and hands the result to
 * MidiToFilConverter.
 */
package com.velritra.native421

import android.util.Log
import java.io.ByteArrayOutputStream

/** Converts multi-track Type-1 MIDI files to Type 0 or to the device's FIL format. */
object MidiTypeOneConverter {
    /**
     * delta is in ticks since the previous kept event of the same track, data holds the whole
     * event with an explicit status byte, and tempo is set only for tempo meta events.
     */
    private data class TimedEvent(val delta: Int, val data: ByteArray, val tempo: Int? = null)

    /**
     * remainingDelta counts ticks from merge's current time to this track's next event, and merge
     * decrements it directly; after the last take it is 0 and done is true.
     */
    private class TrackCursor(private val events: List<TimedEvent>) {
        private var index = 0
        var remainingDelta: Int = events.firstOrNull()?.delta ?: 0

        val done: Boolean get() = index >= events.size

        fun take(): TimedEvent {
            check(!done)
            val event = events[index++]
            remainingDelta = if (done) 0 else events[index].delta
            return event
        }
    }

    fun toMidi0(midi: ByteArray): ByteArray {
        require(midi.size >= 22) { "MIDI data is too short" }
        val tracks = parseTracks(midi)
        val events = merge(tracks, midi0 = true, readDivision(midi))
        val result = ByteArrayOutputStream(events.size + 64)
        // The copy covers the 14-byte MThd chunk plus the first 8-byte MTrk header, so the
        // division is kept and only format, track count and length need patching.
        val header = midi.copyOfRange(0, 22).also {
            it[9] = 0 // File format 0.
            it[11] = 1 // One MIDI track.
        }
        result.write(header)
        result.write(events)
        result.write(byteArrayOf(0, 0xff.toByte(), 0x2f, 0))
        // The length excludes the 22 header bytes.
        return result.toByteArray().also { setTrackLength(it, it.size - 22) }
    }

    /**
     * Converts MIDI Type 1 to the device's native FIL format by merging all tracks
     * into a single event stream.
     */
    fun toFil(midi: ByteArray): ByteArray {
        require(midi.size >= 22) { "MIDI data is too short" }
        val events = merge(parseTracks(midi), midi0 = false, readDivision(midi))
        return MidiToFilConverter.wrapEvents(GqProtocol.concat(events, byteArrayOf(0xf2.toByte(), 0)))
    }

    /**
     * Any exception or error from parsing or wrapping is logged and becomes null.
     */
    fun toFilOrNull(midi: ByteArray): ByteArray? = try {
        toFil(midi)
    } catch (t: Throwable) {
        Log.w(TAG, "midi1->fil failed: ${t.message}")
        null
    }

    private fun parseTracks(midi: ByteArray): List<TrackCursor> {
        // Only the low byte of the header's track count is read.
        val count = midi[11].unsigned().coerceAtMost(MAX_TRACKS)
        require(count > 0) { "MIDI contains no tracks" }
        val tracks = ArrayList<TrackCursor>(count)
        var offset = 14
        repeat(count) {
            require(offset + 8 <= midi.size) { "Incomplete MIDI track header" }
            // A chunk that isn't MTrk ends the scan and returns the tracks read so far, while a
            // chunk header past the data throws instead.
            if (midi[offset] != 'M'.code.toByte() || midi[offset + 1] != 'T'.code.toByte() ||
                midi[offset + 2] != 'r'.code.toByte() || midi[offset + 3] != 'k'.code.toByte()
            ) return tracks
            // Reads bytes 5 to 7 of the chunk's four-byte length.
            val byteLength = readUInt24(midi, offset + 5)
            val dataStart = offset + 8
            val dataEnd = (dataStart + byteLength).coerceAtMost(midi.size)
            val events = if (dataEnd > dataStart) {
                // A malformed track is logged and dropped so the others still convert, and since
                // empty tracks are never added, every cursor starts with an event.
                runCatching { parseTrack(midi, dataStart, dataEnd) }
                    .onFailure { Log.w(TAG, "track parse failed: ${it.message}") }
                    .getOrDefault(emptyList())
            } else emptyList()
            if (events.isNotEmpty()) tracks.add(TrackCursor(events))
            offset = dataStart + byteLength
        }
        return tracks
    }

    private fun parseTrack(data: ByteArray, start0: Int, end: Int): List<TimedEvent> {
        var start = start0
        // delta accumulates over skipped events, so a text meta at delta 10 followed by a note at
        // delta 5 yields a note with delta 15.
        var delta = 0
        var status = 0
        val events = ArrayList<TimedEvent>()
        while (start < end) {
            val deltaParsed = readVariableLength(data, start, end)
            delta += deltaParsed.first
            start = deltaParsed.second
            if (start >= end) break
            var current = data[start].unsigned()
            val hasStatus = current and 0x80 != 0
            if (hasStatus) status = current
            // status is 0 at track start and after a meta or SysEx event, so a data byte in those
            // places fails here and the whole track is dropped.
            require(status in 0x80..0xef || status >= 0xf0) { "Invalid MIDI running status" }
            // Offset of the event's status byte (or first data byte under running status).
            val eventStart = start
            if (hasStatus) start++
            when {
                status == 0xff -> {
                    require(start < end) { "Incomplete MIDI meta event" }
                    val type = data[start].unsigned()
                    val meta = readVariableLength(data, start + 1, end)
                    val next = meta.second + meta.first
                    require(next <= end) { "Incomplete MIDI meta payload" }
                    if (type == 0x2f) break
                    // Keeps the whole FF 51 03 tt tt tt event along with its decoded 24-bit value.
                    if (type == 0x51) {
                        require(meta.first == 3 && next <= end) { "Invalid MIDI tempo event" }
                        events.add(
                            TimedEvent(
                                delta,
                                data.copyOfRange(eventStart, next),
                                (data[meta.second].unsigned() shl 16) or
                                    (data[meta.second + 1].unsigned() shl 8) or
                                    data[meta.second + 2].unsigned(),
                            )
                        )
                        delta = 0
                    }
                    status = 0
                    start = next
                }
                status == 0xf0 -> {
                    val sysex = readVariableLength(data, start, end)
                    val next = sysex.second + sysex.first
                    require(next <= end) { "Incomplete MIDI SysEx payload" }
                    events.add(TimedEvent(delta, data.copyOfRange(eventStart, next)))
                    delta = 0
                    status = 0
                    start = next
                }
                status in 0x80..0xef -> {
                    // Program change (0xC_) and channel pressure (0xD_) carry one data byte and
                    // the others carry two, so length is 2 or 3 including status.
                    val length = 1 + if ((status ushr 4) in setOf(0xc, 0xd)) 1 else 2
                    val next = start + length - 1
                    require(next <= end) { "Incomplete MIDI channel event" }
                    // The status byte is always written, so after 90 3C 40 a running-status 3E 40
                    // becomes 90 3E 40.
                    events.add(TimedEvent(delta, ByteArray(length).also {
                        it[0] = status.toByte()
                        data.copyOfRange(start, next).copyInto(it, 1)
                    }))
                    delta = 0
                    start = next
                }
                else -> {
                    // Other system status bytes are skipped one byte at a time, and parsing
                    // resumes at a delta time.
                    start = eventStart + 1
                    status = 0
                }
            }
        }
        return events
    }

    private fun merge(tracks: List<TrackCursor>, midi0: Boolean, ticksPerQuarter: Int): ByteArray {
        val output = ByteArrayOutputStream()
        var tempo = DEFAULT_TEMPO // MIDI default: 120 BPM.
        // Each round takes the smallest remainingDelta among unfinished tracks, moves the other
        // tracks closer by that amount, and emits one event from each due track, in track order.
        while (tracks.any { !it.done }) {
            val next = tracks.filterNot(TrackCursor::done)
                .minOf(TrackCursor::remainingDelta)
            var timingWritten = false
            for (track in tracks) {
                if (track.done) continue
                if (track.remainingDelta > next) {
                    track.remainingDelta -= next
                    continue
                }
                if (midi0) {
                    // Only the first event of a round carries the gap, so two tracks both due
                    // after 96 ticks give deltas 96 then 0.
                    output.write(OriginalMidiFormat.midiVariableLength(if (timingWritten) 0 else next))
                    timingWritten = true
                } else if (!timingWritten) {
                    // The gap is converted through the current tempo in Long arithmetic, so with
                    // tempo 500000, 480 ticks per quarter and next 480 this gives 500000 / 1333 =
                    // 375.
                    val milliseconds = (next.toLong() * tempo / ticksPerQuarter / 1_333).toInt()
                    when {
                        // 375 is written as 0xf4, 119, 2 (low seven bits first), values 1 to 127
                        // use 0xf3 and one byte, and 0 writes nothing.
                        milliseconds > 127 -> output.write(byteArrayOf(
                            0xf4.toByte(), (milliseconds % 128).toByte(), (milliseconds / 128).toByte()))
                        milliseconds > 0 -> output.write(byteArrayOf(0xf3.toByte(), milliseconds.toByte()))
                    }
                    timingWritten = true
                }
                val event = track.take()
                // A new tempo applies only to later gaps, since this event's timing is already
                // written.
                event.tempo?.let { tempo = it }
                // In FIL output a SysEx keeps its 0xf0 but loses its variable-length size, while
                // tempo and channel events are copied unchanged.
                if (!midi0 && event.data[0].unsigned() == 0xf0) {
                    output.write(0xf0)
                    val sysex = readVariableLength(event.data, 1, event.data.size)
                    output.write(event.data, sysex.second, event.data.size - sysex.second)
                } else output.write(event.data)
            }
        }
        return output.toByteArray()
    }

    /**
     * Returns the value and the index after it, using big-endian groups of 7 bits, so 81 00 gives
     * 128; if the data ends before a byte below 128, it returns what was gathered and end.
     */
    private fun readVariableLength(data: ByteArray, start0: Int, end: Int): Pair<Int, Int> {
        var start = start0
        var value = 0
        while (start < end && data[start].unsigned() > 127) {
            value = value * 128 + data[start].unsigned() - 128
            start++
        }
        if (start >= end) return value to end
        return (value * 128 + data[start].unsigned()) to (start + 1)
    }

    /**
     * A division outside 1..32767 (zero, or the high bit set) falls back to 480 ticks per quarter.
     */
    private fun readDivision(midi: ByteArray): Int =
        ((midi[12].unsigned() shl 8) or midi[13].unsigned()).takeIf { it in 1..32_767 } ?: 480
    private fun readUInt24(data: ByteArray, offset: Int): Int =
        (data[offset].unsigned() shl 16) or (data[offset + 1].unsigned() shl 8) or data[offset + 2].unsigned()
    /**
     * Writes the low 24 bits big-endian into the last three bytes of the MTrk length.
     */
    private fun setTrackLength(midi: ByteArray, length: Int) {
        midi[19] = (length ushr 16).toByte()
        midi[20] = (length ushr 8).toByte()
        midi[21] = length.toByte()
    }
    private fun Byte.unsigned() = toInt() and 0xff
    private const val MAX_TRACKS = 255
    /**
     * Tempo is in microseconds per quarter note.
     */
    private const val DEFAULT_TEMPO = 500_000
    private const val TAG = "VelriTra-Midi1"
}
