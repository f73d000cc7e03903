/*
 * update returns true only when a positive track number differs from the previous positive one, so
 * the first number after a reset and non-positive numbers never count.
 */
package com.velritra.native421

internal class ReceiverPlaybackTrackTracker {
    private var lastTrackNumber = 0

    fun update(trackNumber: Int): Boolean {
        if (trackNumber <= 0) return false
        val changed = lastTrackNumber > 0 && trackNumber != lastTrackNumber
        lastTrackNumber = trackNumber
        return changed
    }

    fun reset() {
        lastTrackNumber = 0
    }
}
