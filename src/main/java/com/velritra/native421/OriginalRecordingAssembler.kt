/*
 * Assembles a single-track MIDI file from recorded chunks. start() seeds the buffer with a tempo
 * event, and appendData adds raw bytes. appendEndChunk watches for the 0xEE 0xB5 terminator, which
 * may be split across chunks, and complete() wraps the result. Once a file is produced, or after
 * cancel(), the assembler is idle and needs start() again.
 */
package com.velritra.native421

import java.io.ByteArrayOutputStream

class OriginalRecordingAssembler {
    private val track = ByteArrayOutputStream()
    private var recording = false
    private var waitingForEndMarker = false
    private var heldTerminatorPrefix = false

    fun isRecording(): Boolean = recording

    fun start() {
        track.reset()
        track.write(DEFAULT_TEMPO)
        recording = true
        waitingForEndMarker = false
        heldTerminatorPrefix = false
    }

    fun cancel() {
        track.reset()
        recording = false
        waitingForEndMarker = false
        heldTerminatorPrefix = false
    }

    fun appendData(payload: ByteArray): Boolean {
        if (!recording) return false
        track.write(payload)
        return true
    }

    fun appendEndChunk(payload: ByteArray): ByteArray? {
        if (!recording) return null
        waitingForEndMarker = true
        // The previous chunk ended in 0xEE. If this chunk opens with 0xB5, the pair is the
        // terminator. Otherwise the held byte was data and is written back.
        if (heldTerminatorPrefix) {
            heldTerminatorPrefix = false
            val first = payload.firstOrNull()?.toInt()?.and(0xFF)
            if (first == TERMINATOR_1) return complete()
            track.write(TERMINATOR_0)
        }

        val terminatorIndex = indexOfTerminator(payload)
        if (terminatorIndex >= 0) {
            track.write(payload, 0, terminatorIndex)
            return complete()
        }

        // A trailing 0xEE is held back rather than written, in case the next chunk completes the
        // terminator.
        val safeLength = if (payload.size > 0 && payload[payload.size - 1].toInt().and(0xFF) == TERMINATOR_0) {
            heldTerminatorPrefix = true
            payload.size - 1
        } else {
            payload.size
        }
        if (safeLength > 0) track.write(payload, 0, safeLength)
        return null
    }

    private fun complete(): ByteArray {
        // The bytes before the terminator are kept, and the terminator itself never reaches the
        // track.
        track.write(END_OF_TRACK)
        val trackBytes = normalizeSysEx(track.toByteArray())
        val midi = ByteArrayOutputStream(MIDI_HEADER.size + 4 + trackBytes.size)
        midi.write(MIDI_HEADER)
        // The track length is written as four big-endian bytes, so a 300-byte track becomes 00 00
        // 01 2C.
        midi.write((trackBytes.size ushr 24) and 0xFF)
        midi.write((trackBytes.size ushr 16) and 0xFF)
        midi.write((trackBytes.size ushr 8) and 0xFF)
        midi.write(trackBytes.size and 0xFF)
        midi.write(trackBytes)
        // Resets the buffer and flags so that later appends are refused until start().
        cancel()
        return midi.toByteArray()
    }

    private fun indexOfTerminator(data: ByteArray): Int {
        // The range stops one byte early so that index + 1 stays valid. Inputs shorter than two
        // bytes return -1.
        for (index in 0 until data.size - 1) {
            if (data[index].toInt().and(0xFF) == TERMINATOR_0 && data[index + 1].toInt().and(0xFF) == TERMINATOR_1) {
                return index
            }
        }
        return -1
    }

    companion object {
        private const val TERMINATOR_0 = 0xEE
        private const val TERMINATOR_1 = 0xB5

        private val DEFAULT_TEMPO = byteArrayOf(0x00, 0xFF.toByte(), 0x51, 0x03, 0x09, 0xC3.toByte(), 0x60)
        private val END_OF_TRACK = byteArrayOf(0x00, 0xFF.toByte(), 0x2F, 0x00)
        private val MIDI_HEADER = byteArrayOf(
            0x4D, 0x54, 0x68, 0x64, 0x00, 0x00, 0x00, 0x06,
            0x00, 0x00, 0x00, 0x01, 0x01, 0xE0.toByte(), 0x4D, 0x54, 0x72, 0x6B,
        )

        // Rewrites each SysEx message as 0xF0, a variable-length size and the message bytes.
        internal fun normalizeSysEx(source: ByteArray): ByteArray {
            val result = ByteArrayOutputStream(source.size + 8)
            var index = 0
            while (index < source.size) {
                val literalStart = index
                // Bytes up to the next 0xF0 are copied unchanged.
                while (index < source.size && source[index].toInt().and(0xFF) != 0xF0) index++
                result.write(source, literalStart, index - literalStart)
                if (index >= source.size) break

                // Counts the 0xF0 byte and everything before the closing 0xF7.
                var sysExLength = 0
                // The 0xF7 is skipped past but not counted, so the index lands just after it.
                while (index < source.size) {
                    if (source[index].toInt().and(0xFF) == 0xF7) {
                        index++
                        break
                    }
                    sysExLength++
                    index++
                }

                result.write(0xF0)
                writeVariableLength(result, sysExLength)
                // For F0 01 02 F7, the length is 3, and the copy starts after the old 0xF0 and
                // runs through the 0xF7, giving F0 03 01 02 F7.
                result.write(source, index - sysExLength, sysExLength)
            }
            return result.toByteArray()
        }

        private fun writeVariableLength(output: ByteArrayOutputStream, value: Int) {
            if (value < 0x80) {
                output.write(value)
                return
            }
            // Writes two bytes, so a length of 200 becomes 0x81 0x48.
            output.write(0x80 or ((value ushr 7) and 0x7F))
            output.write(value and 0x7F)
        }
    }
}
