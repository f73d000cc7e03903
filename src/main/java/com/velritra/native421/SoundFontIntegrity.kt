/*
 * Checks whether a SoundFont file is structurally complete without loading its samples. It reads
 * the 12-byte RIFF header and requires RIFF and sfbk. It then walks chunk headers recursively to
 * collect chunk ids, LIST types and any chunk whose size runs past the available data. It compares
 * the declared size with the real file length to get missing or trailing bytes, and
 * SoundFontIntegrityReport judges the result.
 */
package com.velritra.native421

import java.io.File
import java.io.RandomAccessFile

object SoundFontIntegrity {
    fun inspect(file: File): SoundFontIntegrityReport {
        // A missing path, a directory or a file under 12 bytes gets declaredSize 0, which later
        // fails isComplete.
        if (!file.isFile || file.length() < 12L) {
            return SoundFontIntegrityReport(
                fileSize = file.length(), declaredSize = 0, missingBytes = 0,
                trailingBytes = 0, chunkIds = emptySet(), listTypes = emptySet(),
                truncatedChunks = emptySet()
            )
        }
        return RandomAccessFile(file, "r").use { input ->
            val header = ByteArray(12); input.readFully(header)
            if (header.ascii(0, 4) != "RIFF" || header.ascii(8, 4) != "sfbk") {
                return@use SoundFontIntegrityReport(
                    file.length(), 0, 0, 0, emptySet(), emptySet(), emptySet()
                )
            }
            // The RIFF size field counts bytes after its first 8, so a field of 1000 means a
            // 1008-byte file.
            val declared = header.u32(4) + 8L
            val actual = input.length()
            val chunks = linkedSetOf<String>()
            val lists = linkedSetOf<String>()
            val truncated = linkedSetOf<String>()
            // Walking to the smaller bound avoids reading past a short file and ignores bytes
            // beyond the declaration.
            walk(input, 12L, minOf(declared, actual), 0, chunks, lists, truncated)
            SoundFontIntegrityReport(
                fileSize = actual,
                declaredSize = declared,
                missingBytes = (declared - actual).coerceAtLeast(0L),
                trailingBytes = (actual - declared).coerceAtLeast(0L),
                chunkIds = chunks,
                listTypes = lists,
                truncatedChunks = truncated
            )
        }
    }

    private fun walk(
        input: RandomAccessFile, start: Long, end: Long, depth: Int,
        chunks: MutableSet<String>, lists: MutableSet<String>, truncated: MutableSet<String>
    ) {
        // The depth cap bounds recursion through nested LIST chunks.
        if (depth > 4) return
        var offset = start
        while (offset + 8 <= end) {
            input.seek(offset)
            val header = ByteArray(8)
            if (input.read(header) != 8) return
            val id = header.ascii(0, 4)
            // A non-printable id means the walk has lost alignment, so it stops at this level.
            if (id.any { it.code !in 32..126 }) return
            val size = header.u32(4)
            val next = offset + 8 + size
            // Past an overrunning chunk the next header position cannot be trusted, so the id is
            // recorded and this level ends.
            if (next > input.length() || next > end) { truncated += id; return }
            if (id == "LIST") {
                if (size >= 4L) {
                    // A LIST body begins with its 4-byte type, so its children start at offset +
                    // 12.
                    val type = ByteArray(4).also(input::readFully).ascii(0, 4)
                    lists += type
                    walk(input, offset + 12, next, depth + 1, chunks, lists, truncated)
                }
            } else chunks += id
            // RIFF chunks with an odd size carry one padding byte
            offset = next + (size and 1L)
        }
    }

    private fun ByteArray.ascii(offset: Int, length: Int) =
        toString(Charsets.US_ASCII).substring(offset, offset + length)

    /**
     * Reads little-endian unsigned 32 bits into a Long so values above 2^31 stay positive; bytes
     * 10 00 00 00 give 16.
     */
    private fun ByteArray.u32(offset: Int): Long =
        (this[offset].toLong() and 0xffL) or ((this[offset + 1].toLong() and 0xffL) shl 8) or
            ((this[offset + 2].toLong() and 0xffL) shl 16) or ((this[offset + 3].toLong() and 0xffL) shl 24)
}
