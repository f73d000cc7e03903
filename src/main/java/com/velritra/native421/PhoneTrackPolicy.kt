/*
 * Picks a track's kind from the file contents, then from its extension. Up to 256 leading bytes go
 * to PianoTrackInspector. A recognised content format wins. Only an unknown result or a failed
 * read falls back to the extension lists.
 */
package com.velritra.native421

import java.io.File
import java.io.FileInputStream
import java.util.Locale

object PhoneTrackPolicy {
    val midiExtensions = setOf("mid", "midi", "fil", "pmf", "eseq")
    val audioExtensions = setOf("mp3", "wav", "ogg", "flac", "m4a", "aac")
    val supportedExtensions = midiExtensions + audioExtensions

    fun kind(path: String): PhoneTrackKind {
        // 内容签名优先于扩展名。
        val detected = runCatching {
            FileInputStream(path).use { input ->
                val buffer = ByteArray(256)
                val read = input.read(buffer)
                // An empty file or a failed read counts as UNKNOWN.
                if (read > 0) PianoTrackInspector.detect(buffer.copyOf(read), path) else PianoTrackInspector.Format.UNKNOWN
            }
        }.getOrDefault(PianoTrackInspector.Format.UNKNOWN)
        // Any recognised format other than audio is treated as MIDI.
        if (detected != PianoTrackInspector.Format.UNKNOWN && detected != PianoTrackInspector.Format.AUDIO) return PhoneTrackKind.MIDI
        if (detected == PianoTrackInspector.Format.AUDIO) return PhoneTrackKind.AUDIO
        // The extension is matched in lowercase, so "Song.MID" counts as MIDI.
        val extension = File(path).extension.lowercase(Locale.ROOT)
        return when (extension) {
            in midiExtensions -> PhoneTrackKind.MIDI
            in audioExtensions -> PhoneTrackKind.AUDIO
            else -> PhoneTrackKind.UNSUPPORTED
        }
    }
}
