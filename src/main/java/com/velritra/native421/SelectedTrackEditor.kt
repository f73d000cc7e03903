/*
 * Rearranges a mutable list of (track number, title) pairs in place and recomputes the playing
 * position after each edit. Each edit checks its index first and returns null, without touching
 * the list, when the edit does nothing. Only delete can report that playback stopped.
 */
package com.velritra.native421

/**
 * In-place edits of the selected track queue. Each edit returns the adjusted play index,
 * or null when the edit does not apply.
 */
object SelectedTrackEditor {
    fun queueNext(
        tracks: MutableList<Pair<Int, String>>,
        playIndex: Int,
        index: Int
    ): SelectedTrackEditResult? {
        if (index !in tracks.indices || index == playIndex) return null
        // An out-of-range playIndex counts as no active track, so the item is queued at the front
        // and the returned play index is -1.
        val activeIndex = playIndex.takeIf { it in tracks.indices } ?: -1
        // The item already plays next, so there is nothing to move.
        if (activeIndex >= 0 && index == activeIndex + 1) return null
        val item = tracks.removeAt(index)
        val removedBeforeActive = activeIndex >= 0 && index < activeIndex
        val remainingActive = when {
            tracks.isEmpty() -> -1
            removedBeforeActive -> activeIndex - 1
            else -> activeIndex
        }
        // Example: in [A,B,C,D] with play index 1 and index 3, removing D gives [A,B,C] and an
        // insert at 2 gives [A,B,D,C], with play index still 1.
        val insertAt = (remainingActive + 1).coerceIn(0, tracks.size)
        tracks.add(insertAt, item)
        return SelectedTrackEditResult(playIndex = remainingActive, stoppedPlayback = false)
    }

    fun moveToEnd(
        tracks: MutableList<Pair<Int, String>>,
        playIndex: Int,
        index: Int
    ): SelectedTrackEditResult? {
        if (index !in tracks.indices || index == tracks.lastIndex) return null
        val item = tracks.removeAt(index)
        tracks.add(item)
        // Tracks after the moved one shift down by one. A play index before it, or an invalid one,
        // is kept as is.
        val nextPlayIndex = when {
            playIndex == index -> tracks.lastIndex
            index < playIndex -> playIndex - 1
            else -> playIndex
        }
        return SelectedTrackEditResult(nextPlayIndex, stoppedPlayback = false)
    }

    fun moveBack(
        tracks: MutableList<Pair<Int, String>>,
        playIndex: Int,
        index: Int
    ): SelectedTrackEditResult? {
        // This swaps the item with the next one, so the last index is rejected. If the play index
        // is on either of the two swapped rows, it follows its track.
        if (index !in 0 until tracks.lastIndex) return null
        val item = tracks.removeAt(index)
        tracks.add(index + 1, item)
        val nextPlayIndex = when (playIndex) {
            index -> index + 1
            index + 1 -> index
            else -> playIndex
        }
        return SelectedTrackEditResult(nextPlayIndex, stoppedPlayback = false)
    }

    fun delete(
        tracks: MutableList<Pair<Int, String>>,
        playIndex: Int,
        index: Int
    ): SelectedTrackEditResult? {
        if (index !in tracks.indices) return null
        val stopped = index == playIndex
        tracks.removeAt(index)
        // Deleting the last track while it plays moves the index to the new last row. With
        // [A,B,C], play 2 and delete 2, the result is 1. Deleting an earlier playing track leaves
        // the index on the track that slid into its place.
        val nextPlayIndex = when {
            tracks.isEmpty() -> -1
            index < playIndex -> playIndex - 1
            playIndex >= tracks.size -> tracks.lastIndex
            else -> playIndex
        }
        return SelectedTrackEditResult(nextPlayIndex, stoppedPlayback = stopped)
    }

}
