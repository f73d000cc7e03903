/*
 * Returns the first, integer component of a pair.
 */
package com.velritra.native421

internal object TrackNumberOf : (Pair<Int, String>) -> Int {
    override fun invoke(track: Pair<Int, String>): Int = track.first
}
