/*
 * Turns the bytes of a Standard MIDI File into a Song holding note, note-off and controller
 * events, plus tempo, time-signature and key-signature lists with times in milliseconds. parse
 * first passes the input through repairLegacyHeader and checks the header. It then runs parseTrack
 * over every MTrk chunk, which appends RawEvent records with absolute ticks to one shared list.
 * That list is merged across tracks by tick and then by a global counter. The counter keeps
 * same-tick events in file order. Last, parse walks the merged ticks once, converting them to
 * wall-clock time under the tempo in force.
 */
package com.velritra.native421

object MidiSongParser {
    private const val NOTE_OFF = 1
    private const val NOTE_ON = 2
    private const val CONTROL = 3
    private const val TEMPO = 4
    private const val TIME_SIGNATURE = 5
    private const val KEY_SIGNATURE = 6

    /**
     * durationTicks holds the tick of the last raw event of any kind, including meta events.
     * durationMs adds 750 ms after the last playable event's time.
     */
    data class Song(
        val events: List<Event>,
        val durationMs: Long,
        val ticksPerQuarter: Int = 480,
        val durationTicks: Long = -1L,
        val tempoChanges: List<TempoChange> = emptyList(),
        val timeSignatures: List<TimeSignature> = emptyList(),
        val keySignatures: List<KeySignature> = emptyList(),
    )

    /**
     * Implemented by NoteOn, NoteOff and ControlChange. tick and track default to -1 when built
     * outside parse; parse always fills both from the source file.
     */
    interface Event {
        val timeMs: Long
        val channel: Int
        val tick: Long
        val track: Int
    }

    data class NoteOn(
        override val timeMs: Long,
        override val channel: Int,
        val note: Int,
        val velocity: Int,
        override val tick: Long = -1L,
        override val track: Int = -1,
    ) : Event

    data class NoteOff(
        override val timeMs: Long,
        override val channel: Int,
        val note: Int,
        override val tick: Long = -1L,
        override val track: Int = -1,
    ) : Event

    data class ControlChange(
        override val timeMs: Long,
        override val channel: Int,
        val controller: Int,
        val value: Int,
        override val tick: Long = -1L,
        override val track: Int = -1,
    ) : Event

    data class TempoChange(
        val timeMs: Long,
        val tick: Long,
        val microsecondsPerQuarter: Int,
    )

    data class TimeSignature(
        val timeMs: Long,
        val tick: Long,
        val numerator: Int,
        val denominator: Int,
    )

    data class KeySignature(
        val timeMs: Long,
        val tick: Long,
        val sharpsFlats: Int,
    )

    /**
     * Throws IllegalArgumentException on a wrong magic, SMPTE timing, no MTrk chunk, no playable
     * events, or malformed track data.
     */
    fun parse(source: ByteArray): Song {
        val bytes = repairLegacyHeader(source)
        if (bytes.size < 14 ||
            bytes[0].unsigned() != 'M'.code ||
            bytes[1].unsigned() != 'T'.code ||
            bytes[2].unsigned() != 'h'.code ||
            bytes[3].unsigned() != 'd'.code
        ) {
            throw IllegalArgumentException("Not a Standard MIDI File")
        }
        /**
         * Ticks per quarter note, read big-endian from header bytes 12..13 and used as the divisor
         * when converting ticks to time.
         */
        val timing = readUInt16(bytes, 12)
        if ((timing and 0x8000) != 0 || timing <= 0) {
            throw IllegalArgumentException("SMPTE MIDI timing is not supported")
        }

        val rawEvents = mutableListOf<RawEvent>()
        var offset = 14
        var trackCount = 0
        /**
         * Incremented once per stored RawEvent across all tracks. This gives every event a unique,
         * file-ordered sequence number for breaking ties in the sort.
         */
        var insertionOrder = 0
        while (offset + 8 <= bytes.size) {
            val isTrack = bytes[offset].unsigned() == 'M'.code &&
                bytes[offset + 1].unsigned() == 'T'.code &&
                bytes[offset + 2].unsigned() == 'r'.code &&
                bytes[offset + 3].unsigned() == 'k'.code
            // Bytes that do not start an MTrk id are skipped one at a time, so unknown chunks and
            // stray bytes are passed over rather than rejected.
            if (!isTrack) {
                offset += 1
                continue
            }
            val chunkLength = readUInt32(bytes, offset + 4)
            // readUInt32 can produce a negative Int when the top bit is set. That case, or a chunk
            // running past the end of the data, stops scanning and keeps the tracks already
            // parsed.
            if (chunkLength < 0 || offset.toLong() + 8 + chunkLength > bytes.size) break
            parseTrack(bytes, offset + 8, offset + 8 + chunkLength, trackCount, rawEvents) {
                insertionOrder++
            }
            offset += 8 + chunkLength
            trackCount++
        }
        if (trackCount <= 0) throw IllegalArgumentException("MIDI contains no track chunks")

        /**
         * Stable merge of all tracks. Events at the same tick keep the order in which they were
         * read, for example track 0 before track 1.
         */
        rawEvents.sortWith(compareBy<RawEvent> { it.tick }.thenBy { it.order })
        val events = mutableListOf<Event>()
        val tempoChanges = mutableListOf<TempoChange>()
        val timeSignatures = mutableListOf<TimeSignature>()
        val keySignatures = mutableListOf<KeySignature>()
        /**
         * 500,000 µs per quarter (120 BPM) applies until the first tempo meta event.
         */
        var microsecondsPerQuarter = 500_000L
        var lastTick = 0L
        var currentTimeMicros = 0L
        var index = 0
        while (index < rawEvents.size) {
            val groupTick = rawEvents[index].tick
            // Elapsed ticks are scaled by the tempo in force before this tick. For example, 480
            // ticks at 500,000 µs with timing 480 adds 500,000 µs, which is 500 ms. Multiplying
            // before dividing keeps sub-tick precision.
            currentTimeMicros += (groupTick - lastTick) * microsecondsPerQuarter / timing.toLong()
            val currentTimeMs = currentTimeMicros / 1_000L
            // A tempo change found in this tick group takes effect only after the group. Events at
            // the same tick still get the time computed under the old tempo. If several tempo
            // events share a tick, the last one wins.
            var tempoAtGroup = -1
            while (index < rawEvents.size && rawEvents[index].tick == groupTick) {
                val raw = rawEvents[index]
                index++
                when (raw.kind) {
                    NOTE_ON ->
                        events += NoteOn(currentTimeMs, raw.channel, raw.data1, raw.data2, raw.tick, raw.track)
                    NOTE_OFF ->
                        events += NoteOff(currentTimeMs, raw.channel, raw.data1, raw.tick, raw.track)
                    CONTROL ->
                        events += ControlChange(
                            currentTimeMs,
                            raw.channel,
                            raw.data1,
                            raw.data2,
                            raw.tick,
                            raw.track,
                        )
                    TEMPO -> {
                        tempoAtGroup = raw.data1
                        tempoChanges += TempoChange(currentTimeMs, raw.tick, raw.data1)
                    }
                    TIME_SIGNATURE ->
                        timeSignatures += TimeSignature(currentTimeMs, raw.tick, raw.data1, raw.data2)
                    KEY_SIGNATURE ->
                        keySignatures += KeySignature(currentTimeMs, raw.tick, raw.data1)
                }
            }
            if (tempoAtGroup > 0) microsecondsPerQuarter = tempoAtGroup.toLong()
            lastTick = groupTick
        }
        if (events.isEmpty()) throw IllegalArgumentException("MIDI contains no playable events")
        /**
         * The list is built in merged tick order, so the last element has the greatest time.
         */
        val lastEvent = events.lastOrNull()?.timeMs ?: 0L
        val lastTickInSong = rawEvents.lastOrNull()?.tick ?: 0L
        /**
         * Default 4/4, 120 BPM and key 0 entries are added at tick 0 so consumers always find a
         * value at the start. An inserted 4/4 only fills the gap when no time signature sits at
         * tick 0.
         */
        if (timeSignatures.none { it.tick == 0L }) {
            timeSignatures.add(0, TimeSignature(0L, 0L, 4, 4))
        }
        if (tempoChanges.isEmpty()) {
            tempoChanges.add(TempoChange(0L, 0L, 500_000))
        }
        if (keySignatures.isEmpty()) {
            keySignatures.add(KeySignature(0L, 0L, 0))
        }
        return Song(
            events,
            lastEvent + 750L,
            timing,
            lastTickInSong,
            tempoChanges.sortedBy { it.tick },
            timeSignatures.sortedBy { it.tick },
            keySignatures.sortedBy { it.tick },
        )
    }

    /**
     * kind holds one of the private constants. data1 and data2 depend on kind: note and velocity,
     * controller and value, tempo, numerator and denominator, or sharps/flats.
     */
    private data class RawEvent(
        val tick: Long,
        val order: Int,
        val track: Int,
        val channel: Int,
        val kind: Int,
        val data1: Int,
        val data2: Int,
    )

    /**
     * Reads one track between start (inclusive) and end (exclusive) of data. It keeps its own
     * running tick, and nextOrder is called only for events that are stored.
     */
    private fun parseTrack(
        data: ByteArray,
        start: Int,
        end: Int,
        track: Int,
        output: MutableList<RawEvent>,
        nextOrder: () -> Int,
    ) {
        var offset = start
        /**
         * Zero means no channel status is active. A data byte without a status byte then fails.
         */
        var runningStatus = 0
        var tick = 0L

        while (offset < end) {
            val delta = readVariableLength(data, offset, end)
            offset = delta.second
            tick += delta.first
            // A delta time with nothing after it inside the chunk ends the track quietly.
            if (offset >= end) break

            val first = data[offset].unsigned()
            // A byte with the top bit set is a new status byte and is consumed. A byte without it
            // is the first data byte under running status, so offset is not advanced.
            val status = if (first and 0x80 != 0) {
                offset++
                // System messages do not replace the running status
                if (first < 0xF0) runningStatus = first
                first
            } else {
                if (runningStatus == 0) {
                    throw IllegalArgumentException("Invalid MIDI running status")
                }
                runningStatus
            }

            when {
                // Meta event layout is type byte, variable-length payload length, then payload.
                // Only tempo, time signature and key signature are kept. Every payload is skipped
                // to payloadEnd, whether kept or not.
                status == 0xFF -> {
                    if (offset >= end) throw IllegalArgumentException("Incomplete MIDI meta event")
                    val type = data[offset++].unsigned()
                    val length = readVariableLength(data, offset, end)
                    offset = length.second
                    val payloadEnd = offset + length.first
                    if (payloadEnd > end) throw IllegalArgumentException("Incomplete MIDI meta payload")
                    // Tempo is a 24-bit big-endian count of microseconds per quarter note.
                    if (type == 0x51 && length.first == 3) {
                        val tempo = (data[offset].unsigned() shl 16) or
                            (data[offset + 1].unsigned() shl 8) or
                            data[offset + 2].unsigned()
                        output += RawEvent(tick, nextOrder(), track, 0, TEMPO, tempo, 0)
                    } else if (type == 0x58 && length.first >= 2) {
                        val numerator = data[offset].unsigned()
                        // The stored byte is a power of two. For example, 3 gives 1 shl 3, which
                        // is 8.
                        val denominator = 1 shl data[offset + 1].unsigned()
                        if (numerator > 0) {
                            output += RawEvent(
                                tick,
                                nextOrder(),
                                track,
                                0,
                                TIME_SIGNATURE,
                                numerator,
                                denominator,
                            )
                        }
                    } else if (type == 0x59 && length.first >= 1) {
                        // Reinterprets the byte as signed. For example, 0xFD (253) becomes -3,
                        // meaning three flats.
                        val sharpsFlats = data[offset].unsigned().let { if (it >= 128) it - 256 else it }
                        output += RawEvent(tick, nextOrder(), track, 0, KEY_SIGNATURE, sharpsFlats, 0)
                    }
                    offset = payloadEnd
                    runningStatus = 0
                }

                // Sysex payloads are skipped using their variable-length size.
                status == 0xF0 || status == 0xF7 -> {
                    val length = readVariableLength(data, offset, end)
                    offset = length.second + length.first
                    runningStatus = 0
                }

                // Single-byte real-time messages carry no data and leave running status unchanged.
                status in 0xF8..0xFE -> Unit

                // Data byte counts for the common system messages. The skip is clamped to end so
                // it cannot leave the chunk.
                status in 0xF1..0xF6 -> {
                    val length = when (status) {
                        0xF2 -> 2
                        0xF1, 0xF3 -> 1
                        else -> 0
                    }
                    offset = (offset + length).coerceAtMost(end)
                    runningStatus = 0
                }

                status in 0x80..0xEF -> {
                    val type = status and 0xF0
                    val channel = status and 0x0F
                    // Program change (0xC0) and channel pressure (0xD0) have one data byte, and
                    // the other channel messages have two. Only note on, note off and control
                    // change are stored; the rest are skipped.
                    val dataBytes = if (type == 0xC0 || type == 0xD0) 1 else 2
                    if (offset + dataBytes > end) {
                        throw IllegalArgumentException("Incomplete MIDI channel event")
                    }
                    val first = data[offset++].unsigned()
                    val second = if (dataBytes == 2) data[offset++].unsigned() else 0
                    when (type) {
                        // A note-on with velocity 0 is stored as NOTE_OFF.
                        0x90 ->
                            output += RawEvent(
                                tick,
                                nextOrder(),
                                track,
                                channel,
                                if (second == 0) NOTE_OFF else NOTE_ON,
                                first,
                                second,
                            )
                        0x80 ->
                            output += RawEvent(tick, nextOrder(), track, channel, NOTE_OFF, first, 0)
                        0xB0 ->
                            output += RawEvent(tick, nextOrder(), track, channel, CONTROL, first, second)
                    }
                }

                else -> throw IllegalArgumentException("Invalid MIDI channel status")
            }
        }
    }

    /**
     * Returns the decoded value and the offset just past its last byte. Each byte gives 7 bits,
     * and a cleared top bit marks the end. For example, 0x81 0x00 decodes to 128.
     */
    private fun readVariableLength(data: ByteArray, start: Int, end: Int): Pair<Int, Int> {
        var value = 0
        var offset = start
        while (offset < end) {
            val current = data[offset++].unsigned()
            value = (value shl 7) or (current and 0x7F)
            if (current and 0x80 == 0) return value to offset
        }
        throw IllegalArgumentException("Incomplete MIDI variable-length value")
    }

    private fun readUInt16(data: ByteArray, offset: Int): Int =
        (data[offset].unsigned() shl 8) or data[offset + 1].unsigned()

    /**
     * Big-endian. A first byte of 0x80 or more gives a negative Int.
     */
    private fun readUInt32(data: ByteArray, offset: Int): Int =
        (data[offset].unsigned() shl 24) or
            (data[offset + 1].unsigned() shl 16) or
            (data[offset + 2].unsigned() shl 8) or
            data[offset + 3].unsigned()

    private fun Byte.unsigned(): Int = toInt() and 0xFF

    /**
     * Applies only to data that starts with MThd, is at least 22 bytes long, and declares a header
     * length other than 6. That header length is rewritten to 6 and bytes 14..17 are set to MTrk
     * on a copy, so parse always finds a track id right after a standard 14-byte header. The chunk
     * length at bytes 18..21 is left as it was.
     */
    private fun repairLegacyHeader(source: ByteArray): ByteArray {
        if (source.size < 22 ||
            source[0].unsigned() != 'M'.code ||
            source[1].unsigned() != 'T'.code ||
            source[2].unsigned() != 'h'.code ||
            source[3].unsigned() != 'd'.code ||
            readUInt32(source, 4) == 6
        ) {
            return source
        }

        return source.copyOf().also { bytes ->
            // Reset the header length to 6 and write an "MTrk" chunk id at offset 14.
            bytes[4] = 0
            bytes[5] = 0
            bytes[6] = 0
            bytes[7] = 6
            bytes[14] = 'M'.code.toByte()
            bytes[15] = 'T'.code.toByte()
            bytes[16] = 'r'.code.toByte()
            bytes[17] = 'k'.code.toByte()
        }
    }
}
