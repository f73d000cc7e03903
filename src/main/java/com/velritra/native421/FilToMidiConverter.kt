/*
 * Converts two compact event streams, FIL and PMF, into a single-track MIDI byte array. Each
 * converter writes the fixed header into a ByteArrayOutputStream, translates events one at a time
 * with a running status, and hands the buffer to finishMidi, which patches the track length in
 * place.
 */
package com.velritra.native421

import java.io.ByteArrayOutputStream

object FilToMidiConverter {
    private val midiHeader = GqProtocol.hex("4D546864000000060000000101E04D54726B0000000000FF510309C360")

    fun fromFil(fil: ByteArray, dataOffset: Int = MidiToFilConverter.FIL_DATA_OFFSET): ByteArray {
        // Everything before dataOffset is ignored, and an offset past the end is rejected before
        // anything is written.
        if (dataOffset !in fil.indices) throw IllegalArgumentException("FIL data is too short")
        val output = ByteArrayOutputStream(fil.size + midiHeader.size)
        output.write(midiHeader)
        var index = dataOffset
        var runningStatus = 0
        var iterations = 0
        // After a skipped unknown byte the next delta is not written.
        var writeDelta = true
        while (index < fil.size) {
            // Caps the loop at eight passes per input byte plus 1024, for example 9216 passes for
            // a 1024-byte file.
            if (++iterations > fil.size * 8 + 1024) throw IllegalStateException("FIL event loop did not advance")
            val b0 = fil[index].u()
            // F3/F5 carry a one-byte delta, and F4/F6 carry a two-byte delta with the low 7-bit
            // group first, so F4 10 02 gives 0x10 + 2*128 = 272. Any other byte gives delta 0, and
            // index stays on it so it is read as the status.
            val delta = when (b0) {
                0xf3, 0xf5 -> {
                    if (index + 1 >= fil.size) break
                    (fil[index + 1].u()).also { index += 2 }
                }
                0xf4, 0xf6 -> {
                    if (index + 2 >= fil.size) break
                    (fil[index + 1].u() + fil[index + 2].u() * 128).also { index += 3 }
                }
                else -> 0
            }
            // When a byte was skipped, the delta already written stays in the output and belongs
            // to the next real event, so each event gets exactly one delta.
            if (writeDelta) output.write(OriginalMidiFormat.midiVariableLength(delta))
            writeDelta = true
            // The F2 end marker is the one event that may be the last byte.
            if (index > fil.size - 2 && fil.getOrNull(index)?.u() != 0xf2) break
            val status = fil[index].u()
            when ((status ushr 4 and 0x0f)) {
                in setOf(0x8, 0x9, 0xa, 0xb, 0xe) -> {
                    if ((status ushr 4) == runningStatus) {
                        output.write(fil, index + 1, 2); index += 2
                    } else {
                        output.write(fil, index, 3); runningStatus = status; index += 3
                    }
                }
                0xc, 0xd -> {
                    if ((status ushr 4) == runningStatus) {
                        output.write(fil, index + 1, 1); index += 1
                    } else {
                        output.write(fil, index, 2); runningStatus = status; index += 2
                    }
                }
                else -> when (status) {
                    0xf0 -> {
                        var end = index + 1
                        // Finds the first F7. The length counts from after F0 through F7
                        // inclusive, so F0 41 10 F7 gives length 3 and writes F0 03 41 10 F7, and
                        // index then moves past the F7.
                        while (end < fil.size && fil[end].u() != 0xf7) end += 1
                        if (end >= fil.size) throw IllegalArgumentException("FIL SysEx event has no F7 terminator")
                        val length = end - index
                        output.write(0xf0)
                        output.write(OriginalMidiFormat.midiVariableLength(length))
                        output.write(fil, index + 1, length)
                        index += length + 1
                    }
                    0xf2 -> {
                        // F2 ends the stream with the standard end-of-track meta event, and any
                        // bytes after it are ignored.
                        output.write(byteArrayOf(0xff.toByte(), 0x2f, 0x00))
                        break
                    }
                    else -> {
                        index += 1
                        writeDelta = false
                    }
                }
            }
        }
        return finishMidi(output)
    }

    fun fromPmf(pmf: ByteArray): ByteArray {
        if (pmf.size < 2) throw IllegalArgumentException("PMF data is too short")
        val output = ByteArrayOutputStream(pmf.size * 2 + midiHeader.size)
        output.write(midiHeader)
        var index = 0
        var runningStatus = 0
        while (index < pmf.size) {
            if (index + 1 >= pmf.size) throw IllegalArgumentException("PMF time is incomplete")
            // The time is two 7-bit groups, high first, scaled by 4, so 01 05 gives (128 + 5) * 4
            // = 532.
            val timeDelta = (pmf[index].u() * 128 + pmf[index + 1].u()) * 4
            output.write(OriginalMidiFormat.midiVariableLength(timeDelta))
            // A trailing time with no event ends the stream after its delta is written.
            if (index + 2 >= pmf.size) break
            val statusOrData = pmf[index + 2].u()
            var dataStart = index + 3
            val status = if (statusOrData and 0x80 != 0) statusOrData.also { runningStatus = it } else runningStatus
            // Only channel statuses are accepted, so a data byte with no earlier status fails here
            // because runningStatus is still 0.
            if (status !in 0x80..0xef) throw IllegalArgumentException("Unsupported PMF event status ${statusOrData.toString(16)}")
            val dataLength = if ((status ushr 4 and 0x0f) in setOf(0xc, 0xd)) 1 else 2
            // Under running status, the byte at index + 2 is already the first data byte.
            if (statusOrData and 0x80 == 0) dataStart -= 1
            if (dataStart + dataLength - 1 >= pmf.size) throw IllegalArgumentException("Incomplete PMF event")
            output.write(status)
            output.write(pmf, dataStart, dataLength)
            index = dataStart + dataLength
        }
        return finishMidi(output)
    }

    private fun finishMidi(output: ByteArrayOutputStream): ByteArray {
        val result = output.toByteArray()
        // Counts everything after the first 22 bytes and writes the low 24 bits big-endian, so a
        // 60-byte result stores 38 as 00 00 26.
        val trackLength = result.size - 22
        result[19] = (trackLength ushr 16).toByte()
        result[20] = (trackLength ushr 8).toByte()
        result[21] = trackLength.toByte()
        return result
    }

    private fun Byte.u(): Int = toInt() and 0xff
}
