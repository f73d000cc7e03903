/*
 * Describes one row in the selected-track list and builds its short display code from the source
 * and its position within that source.
 */
package com.velritra.native421

data class SelectedTrackView(
    val source: String,
    val sourceIndex: Int,
    val trackNumber: Int,
    val title: String,
    val sourceTagOverride: String? = null
) {
    fun matches(source: String, playIndex: Int): Boolean =
        this.source == source && this.sourceIndex == playIndex

    fun sourceTag(): String =
        sourceTagOverride ?: when (source) {
            "USB stick" -> "U"
            "Phone/Pad" -> "P"
            else -> "TF"
        }

    fun code(allSources: Boolean): String {
        // sourceIndex 4 gives "05", or "U05" for a USB track when all sources are shown. Numbers
        // above 99 are not cut.
        val number = (sourceIndex + 1).toString().padStart(2, '0')
        return if (allSources) "${sourceTag()}$number" else number
    }
}
