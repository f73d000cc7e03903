/*
 * Exposes PlaybackControlPolicy.normalizeTempoPosition as an (Int) -> Int function over a
 * position.
 */
package com.velritra.native421

internal class TempoPositionNormalizer(private val policy: PlaybackControlPolicy) : (Int) -> Int {
    override fun invoke(position: Int): Int {
        return policy.normalizeTempoPosition(position)
    }
}
