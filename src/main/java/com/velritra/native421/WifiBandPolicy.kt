/*
 * Decides whether frequencies include 5 GHz entries but none in the 2.4 GHz range; non-positive
 * values are dropped first.
 */
package com.velritra.native421

object WifiBandPolicy {
    fun hasOnlyFiveGhz(frequencies: Collection<Int>): Boolean {
        val channels = frequencies.filter { it > 0 }
        if (channels.isEmpty()) return false
        val hasTwoPointFour = channels.any { it in 2_400..2_500 }
        val hasFive = channels.any { it > 5_000 }
        return hasFive && !hasTwoPointFour
    }
}
