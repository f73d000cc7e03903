/*
 * Converts a standard MIDI file, read as one track after the 22-byte header and track chunk
 * header, into a device event stream. Channel and SysEx events are copied, delta times become F3
 * or F4 delay tokens scaled by the current tempo, and meta events are dropped except tempo and end
 * of track. The result is framed by two fixed prefixes and a length byte, and wrapEvents applies
 * the same framing to events that are already converted.
 */
package com.velritra.native421

import java.io.ByteArrayOutputStream

object MidiToFilConverter {
    const val FIL_DATA_OFFSET = 0x79

    private val PREFIX_1 = GqProtocol.hex("FE000011D20000434F4D2D4553455100000000000000008000400050000000")
    private val PREFIX_2 = GqProtocol.hex("015800005049414E4F30303146494C005804040000000000000000000000021000770000107F00004101000000000000000000000000000000000000000000000000000000000000000000000000000000000000F100F40006")

    fun convert(midi: ByteArray): ByteArray {
        require(midi.size >= 22) { "MIDI data is too short" }
        val output = ByteArrayOutputStream(PREFIX_2.size + midi.size + 4)
        output.write(PREFIX_2)

        var index = 22
        var tempo = 500_000
        var lastType = 0
        // Division is read from header bytes 12 and 13, and a zero value is rejected.
        val ticksPerQuarter = midi[12].unsigned() * 256 + midi[13].unsigned()
        require(ticksPerQuarter > 0) { "Invalid MIDI division" }

        // Caps the number of iterations so that a loop which stops advancing throws an exception
        // instead of hanging.
        var guard = 0
        while (index <= midi.lastIndex) {
            guard += 1
            check(guard <= midi.size * 64 + 1024) { "MIDI event loop did not advance" }

            var deltaCode = 0
            // Each continuation byte with the high bit set adds seven bits, so 81 00 gives a delta
            // of 128.
            while (index <= midi.lastIndex && midi[index].unsigned() > 0x7F) {
                deltaCode = deltaCode * 128 + midi[index].unsigned() - 0x80
                index += 1
            }
            if (index > midi.lastIndex) break
            val delta = if (deltaCode != 0) deltaCode * 128 + midi[index].unsigned() else midi[index].unsigned()
            index += 1

            if (delta != 0) {
                // Until a tempo event is read, the MIDI default of 500000 us per quarter applies.
                // Delta 480, tempo 500000 and division 480 give 375 ticks, so lo is 119 and hi is
                // 2, written as F4 77 02.
                val ticks = (delta.toLong() * tempo / ticksPerQuarter / 1333L).toInt()
                val lo = ticks % 128
                val hi = ticks / 128
                when {
                    hi > 0 -> writeHex(output, "F4", lo, hi)
                    ticks > 0 -> writeHex(output, "F3", lo)
                }
            }

            // Every event needs a type byte plus at least one byte after it.
            if (index > midi.size - 2) break
            val type = midi[index++].unsigned()
            when {
                type ushr 4 in setOf(8, 9, 10, 11, 14) -> {
                    // The status byte and two data bytes are copied verbatim, and the status is
                    // remembered for running status.
                    output.write(midi, index - 1, 3)
                    lastType = type
                    index += 2
                }
                // Set Tempo meta event: FF 51 03 followed by three tempo bytes
                type == 0xFF && midi[index].unsigned() == 0x51 -> {
                    // Stops when the three tempo bytes would run past the end of the data.
                    if (index + 4 > midi.lastIndex) break
                    tempo = midi[index + 2].unsigned() * 65536 +
                        midi[index + 3].unsigned() * 256 +
                        midi[index + 4].unsigned()
                    index += 5
                }
                type == 0xFF && midi[index].unsigned() != 0x2F -> {
                    index += 1
                    // The length field starts after the meta type byte, and the skip covers that
                    // field and the meta data.
                    val (metaLength, lengthBytes) = readVariableLength(midi, index)
                    index += lengthBytes + metaLength
                }
                type == 0xF0 -> {
                    val (sysexLength, lengthBytes) = readVariableLength(midi, index)
                    index += lengthBytes
                    output.write(0xF0)
                    // The payload is clamped to the bytes left, so a truncated SysEx still ends
                    // the loop.
                    val payloadLength = minOf(sysexLength, midi.size - index)
                    if (payloadLength > 0) {
                        output.write(midi, index, payloadLength)
                    }
                    index += payloadLength
                }
                type ushr 4 in setOf(12, 13) -> {
                    output.write(midi, index - 1, 2)
                    lastType = type
                    index += 1
                }
                type == 0xFF && midi[index].unsigned() == 0x2F -> {
                    output.write(byteArrayOf(0xF2.toByte(), 0x00.toByte()))
                    return wrapPayload(output.toByteArray())
                }
                // Running status: reuse the previous channel status byte
                (lastType ushr 4) in setOf(8, 9, 10, 11, 14) -> {
                    output.write(lastType)
                    output.write(type)
                    output.write(midi[index++].unsigned())
                }
                (lastType ushr 4) in setOf(12, 13) -> {
                    output.write(lastType)
                    output.write(type)
                }
                else -> Unit
            }
        }
        // The F2 00 terminator is written here when the loop ends on truncated data, without an
        // end-of-track event.
        output.write(byteArrayOf(0xF2.toByte(), 0x00.toByte()))
        return wrapPayload(output.toByteArray())
    }

    internal fun wrapEvents(events: ByteArray): ByteArray = wrapPayload(GqProtocol.concat(PREFIX_2, events))

    private fun wrapPayload(payload: ByteArray): ByteArray =
        GqProtocol.concat(PREFIX_1, byteArrayOf(((payload.size - 0x58) and 0xFF).toByte()), payload)

    /**
     * Returns the decoded value and the number of bytes it used; a field cut off at the end counts
     * only the bytes that are present.
     */
    private fun readVariableLength(data: ByteArray, start: Int): Pair<Int, Int> {
        var value = 0
        var bytes = 0
        var index = start
        while (index <= data.lastIndex && data[index].unsigned() > 0x7F) {
            value = value * 128 + data[index].unsigned() - 0x80
            index += 1
            bytes += 1
        }
        if (index <= data.lastIndex) {
            value = if (value != 0) value * 128 + data[index].unsigned() else data[index].unsigned()
            bytes += 1
        }
        return value to bytes
    }

    private fun writeHex(output: ByteArrayOutputStream, prefix: String, vararg values: Int) {
        val token = buildString {
            append(prefix)
            // Each value is written as at least two upper-case hex digits after the prefix.
            values.forEach { value -> append(value.toString(16).uppercase().padStart(2, '0')) }
        }
        output.write(GqProtocol.hex(token))
    }

    private fun Byte.unsigned(): Int = toInt() and 0xFF
}
