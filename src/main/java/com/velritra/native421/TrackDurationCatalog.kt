/*
 * Reads a JSON map of track title to duration from external storage once, at construction, and
 * answers duration lookups by title. A title is matched first case-insensitively as given, then
 * through a normalized key that ignores extensions, numbering and punctuation; unknown titles give
 * 0.
 */
package com.velritra.native421

import android.content.Context
import android.os.Environment
import java.io.File
import java.util.Locale
import org.json.JSONObject

class TrackDurationCatalog(context: Context) {
    private val exact: Map<String, Int>
    private val normalized: Map<String, Int>

    init {
        val file = File(Environment.getExternalStorageDirectory(), "VELRITRA/mididur.json")
        val raw = if (file.isFile) file.readText(Charsets.UTF_8) else ""
        // A missing or malformed file leaves an empty object, so every lookup returns 0 instead of
        // throwing.
        val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
        val exactMap = mutableMapOf<String, Int>()
        val normalizedMap = mutableMapOf<String, Int>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val duration = json.optDouble(key, 0.0)
            // Non-positive or non-numeric values are skipped; fractions are truncated, so 12.9
            // becomes 12.
            if (duration > 0.0) {
                val seconds = duration.toInt()
                exactMap[key.lowercase(Locale.ROOT)] = seconds
                val normalizedKey = normalize(key)
                // When several keys normalize alike, the first one iterated keeps its duration.
                if (!normalizedMap.containsKey(normalizedKey)) normalizedMap[normalizedKey] = seconds
            }
        }
        exact = exactMap
        normalized = normalizedMap
    }

    fun durationSeconds(title: String): Int {
        exact[title.trim().lowercase(Locale.ROOT)]?.let { return it }
        return normalized[normalize(title)] ?: 0
    }

    // Drops the extension, leading track numbers, trailing numeric suffixes and punctuation.
    private fun normalize(value: String): String {
        var name = value.substringBeforeLast('.', value)
        name = name.replace(Regex("^[0-9]+[\\s._-]*"), "")
        // For "01-Song_03.mid": extension removal gives "01-Song_03", the leading number goes to
        // leave "Song_03", the suffix goes to leave "Song", and the result is "song".
        name = name.replace(Regex("[_-][0-9]{2,}$"), "")
        val chinese = name.any { it in '\u4e00'..'\u9fff' }
        // Only titles containing CJK ideographs lose a trailing Y and then a trailing y.
        if (chinese) name = name.removeSuffix("Y").removeSuffix("y")
        name = name.replace(Regex("[\\s，。,.!?！？、：:；;“”\"'（）()\\[\\]【】-]"), "")
        return name.lowercase(Locale.ROOT)
    }
}
