/*
 * Keeps downloaded tracks in a subdirectory of the app cache and merges them with the phone
 * library scan. Listing keeps only supported extensions and sorts by lowercase name. The merged
 * scan drops duplicate paths, then hides companion MIDI or accompaniment files whose base title
 * matches an audio file. Path checks and clearing use the same directory, which directory()
 * creates on every call.
 */
package com.velritra.native421

import android.content.Context
import java.io.File

object NetworkTrackCache {
    private const val DIRECTORY_NAME = "network-tracks"

    /**
     * Only these extensions count as a main audio file that can hide a companion.
     */
    private val audioExtensions = setOf("mp3", "wav", "ogg", "flac", "m4a", "aac")
    private val midiExtensions = setOf("mid", "midi", "fil", "pmf", "eseq")
    /**
     * Suffixes are tried in list order and the first match is stripped, so "Song-piano.mid" gives
     * base title "Song".
     */
    private val companionSuffixes = listOf(
        "-转录MIDI.mid",
        "-转录MIDI.midi",
        "-piano.mid",
        "-piano.midi",
        ".piano.mid",
        ".piano.midi",
        "-pd.mid",
        "-pd.midi",
        ".pd.mid",
        ".pd.midi",
        "-MIDI.mid",
        "-PianoDisc-左钢琴右伴奏.wav",
        "-左钢琴右伴奏.wav",
        "-伴奏.wav",
        "-伴奏.mp3",
        ".accomp.wav",
        "-accomp.wav",
        "-accomp.mp3",
        "-clean.wav",
    )

    fun directory(context: Context): File {
        return File(context.cacheDir, DIRECTORY_NAME).apply { mkdirs() }
    }

    fun files(context: Context): List<File> {
        return directory(context).listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in PhoneTrackPolicy.supportedExtensions }
            .sortedBy { it.name.lowercase() }
    }

    fun scanWithLocalLibrary(context: Context): List<File> {
        // distinctBy keeps the first occurrence, so a phone-library entry wins over the same
        // cached path.
        val all = (PhoneLibraryScanner.scan() + files(context)).distinctBy { it.absolutePath }
        val allPaths = all.map { it.absolutePath }
        return all.filterNot { isHiddenCompanion(it.absolutePath, allPaths) }
    }

    // A companion file (MIDI or accompaniment) is hidden when an audio file with its base title exists.
    private fun isHiddenCompanion(path: String, siblingPaths: Collection<String>): Boolean {
        val file = File(path)
        val extension = file.extension.lowercase()
        if (extension !in midiExtensions && extension !in audioExtensions) {
            return false
        }
        val name = file.name
        // A name containing this marker is never hidden, even when it also ends in a listed
        // suffix.
        if (name.contains("左钢琴右伴奏", ignoreCase = true)) return false

        val matchedSuffix = companionSuffixes.firstOrNull { suffix ->
            name.endsWith(suffix, ignoreCase = true)
        } ?: return false
        val baseTitle = name.dropLast(matchedSuffix.length)

        for (siblingPath in siblingPaths) {
            val sibling = File(siblingPath)
            if (sibling.absolutePath == file.absolutePath) continue
            // Titles compare ignoring case, so "song.mp3" hides "Song-piano.mid", while another
            // companion such as "Song-pd.mid" has title "Song-pd" and does not.
            if (!sibling.nameWithoutExtension.equals(baseTitle, ignoreCase = true)) continue
            val siblingExt = sibling.extension.lowercase()
            if (siblingExt in audioExtensions) {
                return true // 找到同名的音频主文件，当前文件是附属文件，隐藏它
            }
        }

        return false // 没有找到对应的音频主文件
    }

    fun isCachedPath(context: Context, path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        // Canonical paths resolve ".." and symlinks before comparing, and any resolution failure
        // yields false.
        val cacheRoot = runCatching { directory(context).canonicalPath }.getOrNull() ?: return false
        val target = runCatching { File(path).canonicalPath }.getOrNull() ?: return false
        // The trailing separator stops a sibling such as "network-tracks2" from matching, and the
        // cache directory itself never counts as cached.
        return target.startsWith("$cacheRoot${File.separator}")
    }

    fun clear(context: Context) {
        runCatching {
            // Failures are swallowed, and the directory itself is left in place.
            directory(context).listFiles().orEmpty().forEach { it.delete() }
        }
    }
}
