/*
 * Stores per-device track lists in SharedPreferences, keying each list and its total by a fixed
 * prefix plus the device string. TF entries are written one per line as pipe-separated fields by
 * saveTf and parsed back by loadTf, while USB names are simply newline-joined. fromSync turns
 * synchronized names and attributes into TF entries, and playlistSlots packs a selection into a
 * fixed-size array.
 */
package com.velritra.native421

import android.content.SharedPreferences

class TrackLibrary(private val preferences: SharedPreferences) {
    data class TfEntry(
        val name: String,
        val attribute: Int,
        val trackNo: Int,
        val parentIndex: Int,
    ) {
        /**
         * Attributes 0 to 3 count as files and 8 to 11 as directories, so any other value is
         * neither.
         */
        val isFile: Boolean get() = attribute in 0..3
        val isDirectory: Boolean get() = attribute in 8..11
    }

    fun loadTf(device: String): List<TfEntry> {
        val text = preferences.getString(KEY_TF + device, "").orEmpty()
        if (text.isEmpty()) return emptyList()
        // Each line needs four pipe-separated fields, and lines that are short or have a
        // non-numeric attribute are dropped, while bad track or parent numbers fall back to 0; for
        // example "a|x|1|0" is skipped but "a|2|x|0" loads with trackNo 0.
        return text.lineSequence().mapNotNull { line ->
            val parts = line.split('|')
            if (parts.size < 4) return@mapNotNull null
            TfEntry(
                name = parts[0],
                attribute = parts[1].toIntOrNull() ?: return@mapNotNull null,
                trackNo = parts[2].toIntOrNull() ?: 0,
                parentIndex = parts[3].toIntOrNull() ?: 0,
            )
        }.toList()
    }

    fun saveTf(device: String, entries: List<TfEntry>, totalFiles: Int) {
        // The field order here must match what loadTf parses, and totalFiles is stored under its
        // own key for cachedTfTotal.
        val text = entries.joinToString("\n") { "${it.name}|${it.attribute}|${it.trackNo}|${it.parentIndex}" }
        preferences.edit().putString(KEY_TF + device, text).putInt(KEY_TF_TOTAL + device, totalFiles).apply()
    }

    fun loadUsb(device: String): List<String> =
        preferences.getString(KEY_USB + device, "").orEmpty().ifEmpty { null }?.split('\n') ?: emptyList()

    fun saveUsb(device: String, names: List<String>, receiverTotal: Int = names.size) {
        preferences.edit()
            .putString(KEY_USB + device, names.joinToString("\n"))
            .putInt(KEY_USB_TOTAL + device, receiverTotal)
            .apply()
    }

    fun cachedTfTotal(device: String) = preferences.getInt(KEY_TF_TOTAL + device, 0)
    fun cachedUsbTotal(device: String) = preferences.getInt(KEY_USB_TOTAL + device, 0)

    companion object {
        private const val KEY_TF = "TF"
        private const val KEY_TF_TOTAL = "TF文件数"
        private const val KEY_USB = "U盘文件"
        private const val KEY_USB_TOTAL = "USB文件数"

        fun fromSync(
            names: List<String>,
            attributes: List<Int>,
        ): List<TfEntry> {
            require(names.size == attributes.size)
            return fromSync(names, attributes, null)
        }

        fun fromSync(
            names: List<String>,
            attributes: List<Int>,
            trackNumbers: IntArray?,
        ): List<TfEntry> {
            require(names.size == attributes.size)
            val hierarchy = TrackNumbering.buildHierarchy(names, attributes)
            require(trackNumbers == null || names.size == trackNumbers.size)
            return names.indices.map { index ->
                TfEntry(
                    name = names[index],
                    attribute = attributes[index],
                    trackNo = trackNumbers?.get(index) ?: hierarchy.trackNumbers[index],
                    parentIndex = hierarchy.parentIndexes[index],
                )
            }
        }

        // Slot 0 holds the total, slot 1 the count, followed by up to 100 selected values.
        fun playlistSlots(total: Int, selected: IntArray): IntArray =
            IntArray(102).also {
                it[0] = total
                // A selection of 150 values stores a count of 100 and copies only the first 100
                // into slots 2 to 101.
                val count = selected.size.coerceAtMost(100)
                it[1] = count
                selected.copyInto(it, 2, 0, count)
            }
    }
}
