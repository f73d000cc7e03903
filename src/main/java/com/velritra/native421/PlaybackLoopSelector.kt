/*
 * Picks the next playlist index from a loop mode, and every index it returns lies within 0 until
 * count.
 */
package com.velritra.native421

import kotlin.random.Random

object PlaybackLoopSelector {
    /**
     * Loop mode 1 picks a random index, 2 repeats the current one,
     * anything else advances to the next index and wraps around.
     * Returns -1 when there is nothing to play.
     */
    fun nextIndex(
        currentIndex: Int,
        count: Int,
        loopMode: Int,
        randomIndex: (Int) -> Int = { Random.nextInt(it) }
    ): Int {
        if (count <= 0) return -1
        // Clamping first means index 9 with count 5 becomes 4, then advances to 0.
        val current = currentIndex.coerceIn(0, count - 1)
        return when (loopMode) {
            // Out-of-range generator results are clamped too.
            1 -> randomIndex(count).coerceIn(0, count - 1)
            2 -> current
            else -> (current + 1) % count
        }
    }
}
