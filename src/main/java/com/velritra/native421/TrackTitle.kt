/*
 * Turns a raw file name into a display title by trimming it and dropping a known audio or MIDI
 * extension, case-insensitively.
 */
package com.velritra.native421

object TrackTitle {
    private val AUDIO_EXTENSIONS = setOf(
        "mid", "midi", "kar", "rmi", "pmf", "eseq", "fil",
        "mp3", "wav", "flac", "ogg", "m4a", "aac", "ape", "wma", "aif", "aiff",
    )

    fun display(raw: String): String {
        val original = raw.trim()
        val dot = original.lastIndexOf('.')
        // ".mid" or "song." come back trimmed only.
        if (dot <= 0 || dot == original.lastIndex) return original
        val extension = original.substring(dot + 1).lowercase()
        if (extension !in AUDIO_EXTENSIONS) return original
        return original.substring(0, dot).trimEnd()
    }
}
