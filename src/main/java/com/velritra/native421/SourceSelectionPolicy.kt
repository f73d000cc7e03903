/*
 * Pure helpers that rebuild track selections held as (index, source) pairs.
 */
package com.velritra.native421

object SourceSelectionPolicy {
    /**
     * Replacements come first, then surviving current entries in order; matching entries are
     * dropped even without a replacement.
     */
    fun replaceMatching(
        current: List<Pair<Int, String>>,
        replacements: List<Pair<Int, String>>,
        matches: (Pair<Int, String>) -> Boolean
    ): List<Pair<Int, String>> = replacements + current.filterNot(matches)

    fun sourceIndexes(rows: List<SelectedTrackView>, source: String): List<Int> =
        rows.asSequence()
            .filter { it.source == source }
            .map { it.sourceIndex }
            .toList()
}
