/*
 * Classifies song data from its leading bytes and, optionally, its path extension. For inspect, it
 * also produces MIDI bytes that the rest of the player can parse. detect tests signatures in a
 * fixed order, so an earlier match wins. inspect unwraps RIFF containers to their embedded MIDI,
 * and turns PMF, FIL and YAMAHA data into MIDI through FilToMidiConverter. Any conversion failure
 * becomes a null phoneMidi instead of an exception.
 */
package com.velritra.native421

import java.util.Locale

/**
 * Detects the piano-relevant container formats without depending on Android classes.
 */
object PianoTrackInspector {
    private val midiHeader = byteArrayOf(0x4D, 0x54, 0x68, 0x64)
    private val filMarker = "COM-ESEQ".toByteArray(Charsets.US_ASCII)
    private val audioExtensions = setOf("mp3", "wav", "ogg", "flac", "m4a", "aac")

    enum class Format { MIDI_0, MIDI_1, RMI_MIDI, PMF, FIL, YAMAHA, AUDIO, UNKNOWN }

    data class Inspection(
        val format: Format,
        val normalizedData: ByteArray,
        val phoneMidi: ByteArray?
    )

    fun detect(prefix: ByteArray, path: String = ""): Format {
        if (prefix.startsWithAscii("RIFF") && prefix.indexOf(midiHeader) >= 0) {
            return Format.RMI_MIDI
        }
        /**
         * The prefix needs 14 bytes so that byte 9, the low byte of the header's format word,
         * exists. Format values other than 0 or 1 are reported as UNKNOWN.
         */
        if (prefix.size >= 14 && prefix.copyOfRange(0, 4).contentEquals(midiHeader)) {
            return when (prefix[9].toInt() and 0xFF) {
                0 -> Format.MIDI_0
                1 -> Format.MIDI_1
                else -> Format.UNKNOWN
            }
        }
        /**
         * Any non-MIDI prefix that starts with two zero bytes is taken as PMF before the FIL and
         * audio checks run, unless it is audio by its signature (an MP4 box size, then ftyp).
         */
        if (prefix.size >= 2 && prefix[0] == 0.toByte() && prefix[1] == 0.toByte() && !prefix.looksLikeAudio()) {
            return Format.PMF
        }
        /**
         * The filMarker only counts within the first 160 bytes.
         */
        if (prefix.copyOfRange(0, minOf(prefix.size, 160)).indexOf(filMarker) >= 0) {
            return Format.FIL
        }
        if (prefix.size >= 2 && prefix[0] == 0xFE.toByte() && prefix[1] == 0.toByte()) {
            return Format.YAMAHA
        }
        /**
         * An empty prefix can only be classed AUDIO through the path extension.
         */
        return if (path.extension() in audioExtensions || prefix.looksLikeAudio()) {
            Format.AUDIO
        } else {
            Format.UNKNOWN
        }
    }

    fun inspect(source: ByteArray): Inspection {
        // detect is called without a path, so here data is classed AUDIO only by its signature.
        val detected = detect(source)
        val normalized = when (detected) {
            Format.RMI_MIDI -> extractRmiMidi(source)
            else -> source
        }
        val realFormat = if (detected == Format.RMI_MIDI) {
            when (normalized.getOrNull(9)?.toInt()?.and(0xFF)) {
                0 -> Format.RMI_MIDI
                1 -> Format.RMI_MIDI
                else -> Format.RMI_MIDI
            }
        } else detected
        val phone = runCatching {
            when (realFormat) {
                Format.MIDI_0, Format.MIDI_1, Format.RMI_MIDI -> normalized
                Format.PMF -> FilToMidiConverter.fromPmf(normalized)
                Format.FIL -> FilToMidiConverter.fromFil(normalized)
                // Tries 121, 2 and then 0 as the data offset for fromFil. It keeps the first
                // result that MidiSongParser.parse accepts. Values outside the data's indices are
                // skipped, and if none succeeds, phoneMidi is null.
                Format.YAMAHA -> listOf(MidiToFilConverter.FIL_DATA_OFFSET, 2, 0)
                    .firstNotNullOfOrNull { dataOffset ->
                        if (dataOffset in normalized.indices) {
                            runCatching {
                                FilToMidiConverter.fromFil(normalized, dataOffset).also {
                                    MidiSongParser.parse(it)
                                }
                            }.getOrNull()
                        } else {
                            null
                        }
                    }
                Format.AUDIO, Format.UNKNOWN -> null
            }
        }.getOrNull()
        return Inspection(realFormat, normalized, phone)
    }

    fun inspectFile(path: String): Inspection = inspect(java.io.File(path).readBytes())

    /**
     * Copies from the first midiHeader occurrence. When at least 18 bytes precede it, a 24-bit
     * little-endian length is read from the four bytes just before the header, with the fourth
     * byte ignored. For example, a header at 20 with bytes 16..18 = 0x10, 0, 0 gives declared 16,
     * so bytes 20..35 are returned. A zero or oversized length copies to the end.
     */
    private fun extractRmiMidi(source: ByteArray): ByteArray {
        val start = source.indexOf(midiHeader)
        require(start >= 0) { "RMI file has no MIDI header" }
        if (start + 4 <= source.size && start >= 18) {
            val lengthOffset = start - 4
            val declared =
                (source[lengthOffset].toInt() and 0xFF) or
                    ((source[lengthOffset + 1].toInt() and 0xFF) shl 8) or
                    ((source[lengthOffset + 2].toInt() and 0xFF) shl 16)
            if (declared > 0 && start + declared <= source.size) {
                return source.copyOfRange(start, start + declared)
            }
        }
        return source.copyOfRange(start, source.size)
    }

    /**
     * A name without a dot yields an empty string, which never matches audioExtensions.
     */
    private fun String.extension(): String = substringAfterLast('.', "").lowercase(Locale.ROOT)

    /**
     * && binds tighter than ||, so the RIFF clause needs both size ≥ 12 and WAVE at bytes 8–11.
     * ftyp at bytes 4–7 marks MP4-family files such as m4a.
     */
    private fun ByteArray.looksLikeAudio(): Boolean =
        startsWithAscii("ID3") ||
            startsWithAscii("RIFF") && size >= 12 &&
            String(this, 8, 4, Charsets.US_ASCII).equals("WAVE", ignoreCase = true) ||
            startsWithAscii("OggS") ||
            startsWithAscii("fLaC") ||
            size >= 8 && String(this, 4, 4, Charsets.US_ASCII).equals("ftyp", ignoreCase = true)

    private fun ByteArray.startsWithAscii(text: String): Boolean {
        if (size < text.length) return false
        return text.indices.all { this[it] == text[it].code.toByte() }
    }

    /**
     * Brute-force search that returns the first start index, or -1 if there is no match. An empty
     * pattern also returns -1.
     */
    private fun ByteArray.indexOf(wanted: ByteArray): Int {
        if (wanted.isEmpty() || size < wanted.size) return -1
        for (index in 0..(size - wanted.size)) {
            var found = true
            for (offset in wanted.indices) {
                if (this[index + offset] != wanted[offset]) {
                    found = false
                    break
                }
            }
            if (found) return index
        }
        return -1
    }
}
