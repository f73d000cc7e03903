/*
 * Exposes PlaybackControlPolicy.formatTempo as a function from a tempo position to text.
 */
package com.velritra.native421

internal class TempoFormatter(private val policy: PlaybackControlPolicy) : (Int) -> String {
    override fun invoke(position: Int): String {
        return policy.formatTempo(position)
    }
}
