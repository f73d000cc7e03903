/*
 * Returns the first, integer component of a pair.
 */
package com.velritra.native421

internal object TrackNumberOf : (Pair<Int, String>) -> Int {
    override fun invoke(p1: Pair<Int, String>): Int = p1.first
}
