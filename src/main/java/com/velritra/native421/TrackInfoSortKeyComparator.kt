/*
 * Sorts tracks by the sortKey looked up in the supplied info map; every track being sorted must be
 * a key there, or getValue throws NoSuchElementException.
 */
package com.velritra.native421

import kotlin.comparisons.compareValues

internal class TrackInfoSortKeyComparator(private val infoByTrack: Map<NetworkLibraryActivity.Track, NetworkTrackClassifier.Info>) : Comparator<NetworkLibraryActivity.Track> {
    override fun compare(a: NetworkLibraryActivity.Track, b: NetworkLibraryActivity.Track): Int {
    val ka = infoByTrack.getValue(a).sortKey
    val kb = infoByTrack.getValue(b).sortKey
    return compareValues(ka, kb)
    }

}
