/*
 * Finds supported audio files on shared storage and copies chosen ones into the phone library
 * folder. discover merges MediaStore results with a recursive walk of a fixed set of top-level
 * folders, and returns them sorted by lowercase name. copyToPhoneLibrary takes such a list and
 * counts copies, skips and failures. Both paths filter by PhoneTrackPolicy.supportedExtensions.
 * The walk never enters PhoneLibraryScanner.root(), so files already in the library are not found
 * again.
 */
package com.velritra.native421

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File

class PhoneMusicProbe(private val context: Context) {

    /**
     * Counts from one copy run; each input file raises exactly one counter, so copied + skipped +
     * failed equals the list size.
     */
    data class CopyResult(
        val copied: Int,
        val skipped: Int,
        val failed: Int,
        val destination: File
    )

    fun discover(): List<File> {
        /**
         * Insertion-ordered map keyed by absolute path, so a file reported by both MediaStore and
         * the folder walk collapses to one entry.
         */
        val files = linkedMapOf<String, File>()
        val library = PhoneLibraryScanner.root().absolutePath + File.separator
        queryMediaStore().filterNot { it.absolutePath.startsWith(library) }.forEach { file -> files[file.absolutePath] = file }

        val root = Environment.getExternalStorageDirectory()
        /**
         * Folders that are missing or are not directories are dropped before walking.
         */
        listOf("Music", "Download", "Documents", "Ringtones", "Podcasts", "Recordings", "tencent", "Android/media")
            .map { File(root, it) }
            .filter { folder -> folder.isDirectory }
            .forEach { folder ->
                folder.walkTopDown()
                    .onEnter { directory ->
                        directory != PhoneLibraryScanner.root()
                    }
                    .filter { file ->
                        file.isFile &&
                            !file.isHidden &&
                            file.extension.lowercase() in PhoneTrackPolicy.supportedExtensions
                    }
                    .forEach { file -> files[file.absolutePath] = file }
            }

        /**
         * Sorting ignores case, so "b.mp3" comes before "C.mp3"; same-named files from different
         * folders keep insertion order because sortedBy is stable.
         */
        return files.values.sortedBy { file -> file.name.lowercase() }
    }

    fun copyToPhoneLibrary(
        files: List<File>,
        destination: File = PhoneLibraryScanner.libraryRoot(),
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> }
    ): CopyResult {
        destination.mkdirs()
        var copied = 0
        var skipped = 0
        var failed = 0
        // Progress is reported before each attempt with a 1-based index, so three files give
        // (1,3), (2,3), (3,3) even when one is skipped or fails.
        files.forEachIndexed { index, source ->
            onProgress(index + 1, files.size)
            try {
                val existing = File(destination, source.name)
                // A same-named file of equal length counts as already copied without comparing
                // contents; a different length falls through to a copy under a name from
                // uniqueTarget instead of overwriting.
                if (existing.isFile && existing.length() == source.length()) {
                    skipped++
                    return@forEachIndexed
                }
                source.copyTo(
                    PhoneLibraryScanner.uniqueTarget(destination, source.name)
                )
                copied++
            } catch (_: Exception) {
                // Any exception, from the length checks or the copy, is counted here and the loop
                // moves on.
                failed++
            }
        }
        return CopyResult(copied, skipped, failed, destination)
    }

    /**
     * Keeps only rows that resolve to an existing file with a supported extension; runCatching
     * swallows a failing query and returns whatever was collected so far.
     */
    private fun queryMediaStore(): List<File> {
        val result = mutableListOf<File>()
        val projection = arrayOf(
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME
        )
        runCatching {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null
            )?.use { cursor ->
                val pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                val nameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    // A missing column (index -1) or a blank value becomes null rather than an
                    // error.
                    val path = pathIndex
                        .takeIf { it >= 0 }
                        ?.let(cursor::getString)
                        ?.takeIf { it.isNotBlank() }
                    val displayName = nameIndex
                        .takeIf { it >= 0 }
                        ?.let(cursor::getString)
                        ?.takeIf { it.isNotBlank() }
                    // The DATA path wins; the display name is only a fallback joined to the
                    // storage root, so it matches only files stored directly there.
                    val file = when {
                        path != null -> File(path)
                        displayName != null -> File(Environment.getExternalStorageDirectory(), displayName)
                        else -> null
                    }
                    if (file?.isFile == true &&
                        file.extension.lowercase() in PhoneTrackPolicy.supportedExtensions
                    ) {
                        result += file
                    }
                }
            }
        }
        return result
    }
}
