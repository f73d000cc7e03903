/*
 * Utilities for raw MIDI bytes: header repair, 16-bit little-endian read and write, and
 * variable-length encoding. Every function works on plain byte arrays by offset, with no bounds
 * checks beyond the length guard in normalizeMidi.
 */
package com.velritra.native421

object OriginalMidiFormat {
    fun normalizeMidi(source: ByteArray): ByteArray {
        // The caller's array is never modified. Input shorter than 18 bytes comes back as an
        // unchanged copy.
        val data = source.copyOf()
        if (source.size < 18) return data

        // Header chunk length is always 6
        data[4] = 0
        data[5] = 0
        data[6] = 0
        data[7] = 6

        // First track chunk tag
        data[14] = 'M'.code.toByte()
        data[15] = 'T'.code.toByte()
        data[16] = 'r'.code.toByte()
        data[17] = 'k'.code.toByte()
        return data
    }

    /**
     * For example, bytes 0x34 then 0x12 read as 0x1234.
     */
    fun readUInt16LE(data: ByteArray, offset: Int): Int =
        unsignedByte(data[offset]) or (unsignedByte(data[offset + 1]) shl 8)

    fun writeUInt16LE(data: ByteArray, offset: Int, value: Int) {
        data[offset] = value.toByte()
        data[offset + 1] = (value ushr 8).toByte()
    }

    // MIDI variable-length quantity: 7 bits per byte, high bit set on all but the last byte
    fun midiVariableLength(value: Int): ByteArray {
        var remaining = value
        val bytes = ArrayDeque<Byte>()
        // For example, 200 gives 0x81 0x48. The low seven bits 0x48 are written last, and the
        // remaining 1 gets the continuation bit.
        bytes.addFirst((remaining and 0x7F).toByte())
        remaining = remaining ushr 7
        while (remaining > 0) {
            bytes.addFirst(((remaining and 0x7F) or 0x80).toByte())
            remaining = remaining ushr 7
        }
        return bytes.toByteArray()
    }

    fun unsignedByte(value: Byte): Int = value.toInt() and 0xFF
}
