/*
 * Manages a phone music folder named VELRITRA on external storage, with a Library subfolder
 * holding default category folders. Directory listing, folder creation and file naming all create
 * missing folders as a side effect. scan() walks both the root and Library for supported track
 * files while pruning one old folder. Because Library sits inside the root, the same file turns up
 * in both walks and is removed by path.
 */
package com.velritra.native421

import android.os.Environment
import java.io.File

object PhoneLibraryScanner {
    private val defaultDirectories = listOf("流行", "古典", "钢琴")

    fun root(): File = File(Environment.getExternalStorageDirectory(), "VELRITRA")

    fun libraryRoot(): File = File(root(), "Library")

    fun directories(): List<File> {
        val library = libraryRoot().also { it.mkdirs() }
        defaultDirectories.forEach { File(library, it).mkdirs() }
        // Library itself comes first, followed by its visible subfolders up to four levels deep,
        // ordered by lowercase relative path.
        return buildList {
            add(library)
            addAll(
                library.walkTopDown()
                    .maxDepth(4)
                    .filter { it != library && it.isDirectory && !it.isHidden }
                    .sortedBy { relativeDirectoryName(it).lowercase() },
            )
        }
    }

    fun relativeDirectoryName(directory: File): String {
        val libraryPath = libraryRoot().canonicalFile
        val target = directory.canonicalFile
        return if (target == libraryPath) "Root directory" else target.relativeTo(libraryPath).invariantSeparatorsPath
    }

    fun createDirectory(name: String): File? {
        // Path-forbidden characters become underscores, and outer dots and spaces are stripped, so
        // " a:b.. " becomes "a_b".
        val clean = name.trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .trim('.', ' ')
        if (clean.isBlank()) return null
        return File(libraryRoot(), clean).also { directory ->
            // A directory that already exists is refused too, so callers can say so.
            if (!directory.mkdirs()) return null
        }
    }

    fun uniqueTarget(directory: File, name: String): File {
        directory.mkdirs()
        val first = File(directory, name)
        if (!first.exists()) return first

        val baseName = first.nameWithoutExtension
        val extension = first.extension
        var index = 2
        // Counts up from 2 until a name is free. For example, "song.mid" becomes "song (2).mid",
        // then "song (3).mid".
        while (true) {
            val suffix = if (extension.isBlank()) "" else ".$extension"
            val candidate = File(directory, "$baseName ($index)$suffix")
            if (!candidate.exists()) return candidate
            index++
        }
    }

    fun scan(): List<File> {
        val rootDirectory = root()
        if (!rootDirectory.exists()) rootDirectory.mkdirs()
        val oldNetworkDirectory = File(libraryRoot(), "网络曲库")

        return listOf(rootDirectory, libraryRoot())
            .filter(File::exists)
            .flatMap { directory ->
                directory.walkTopDown()
                    .onEnter { it.canonicalFile != oldNetworkDirectory.canonicalFile }
                    .filter { it.isFile }
                    .filter { !it.isHidden }
                    .filter { it.extension.lowercase() in PhoneTrackPolicy.supportedExtensions }
                    .toList()
            }
            .distinctBy { it.absolutePath }
            .sortedBy { it.name.lowercase() }
    }
}
