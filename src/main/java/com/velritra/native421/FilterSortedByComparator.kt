/*
 * Orders tracks by the sortKey in their info map entry, and getValue throws NoSuchElementException
 * for any track that has no entry in the map.
 */
package com.velritra.native421

import kotlin.comparisons.compareValues

internal class FilterSortedByComparator(private val infoByTrack: Map<NetworkLibraryActivity.Track, NetworkTrackClassifier.Info>) : Comparator<NetworkLibraryActivity.Track> {
    override fun compare(a: NetworkLibraryActivity.Track, b: NetworkLibraryActivity.Track): Int {
    val ka = infoByTrack.getValue(a).sortKey
    val kb = infoByTrack.getValue(b).sortKey
    return compareValues(ka, kb)
    }

}
