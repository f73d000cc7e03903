/*
 * Derives tidy track file names: suggestedName strips leading numbering and underscores, while
 * sanitize replaces reserved characters and trims edge dots and spaces.
 */
package com.velritra.native421

import java.io.File

object TrackNameAnalyzer {
    fun suggestedName(fileName: String): String {
        val file = File(fileName)
        val extension = file.extension
        val stem = file.nameWithoutExtension.trim()
        // Strips a leading number of one to four digits plus separators, so "03 - Nocturne"
        // becomes "Nocturne".
        val withoutTrackNumber = stem.replace(Regex("^\\d{1,4}[\\s._-]+"), "")
        val normalised = withoutTrackNumber.replace(Regex("[_]+"), " ").replace(Regex("\\s+"), " ").trim()
        // If nothing remains, it falls back to the original untrimmed stem.
        val base = normalised.ifBlank { file.nameWithoutExtension }
        return if (extension.isBlank()) base else "$base.$extension"
    }

    fun sanitize(fileName: String): String {
        return fileName.trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .trim('.', ' ')
    }
}
