/*
 * Finds the selected-track entry the receiver is playing: the receiver's queue index wins if it is
 * within the list, otherwise the first entry with a matching track number, otherwise null.
 */
package com.velritra.native421

internal object ReceiverPlaybackPosition {
    fun resolveQueueIndex(
        playerType: String,
        selectedTracks: List<Pair<Int, String>>,
        receiverTrackNumber: Int,
        receiverQueueIndex: Int?
    ): Int? {
        if (selectedTracks.isEmpty()) return null
        val trackIndex = selectedTracks.indexOfFirst { it.first == receiverTrackNumber }
        val indexByCommand = receiverQueueIndex?.takeIf { it in selectedTracks.indices }
        return when {
            indexByCommand != null -> indexByCommand
            else -> trackIndex.takeIf { it >= 0 }
        }
    }
}
