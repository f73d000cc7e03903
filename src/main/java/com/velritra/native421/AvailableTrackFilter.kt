/*
 * A predicate that is true only for numbers present in the given set.
 */
package com.velritra.native421

import java.util.HashSet

internal class AvailableTrackFilter(
    private val availableTrackNumbers: HashSet<Int>
) : (Int) -> Boolean {
    override fun invoke(trackNumber: Int): Boolean = availableTrackNumbers.contains(trackNumber)
}
