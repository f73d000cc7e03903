/*
 * Exposes PlaybackControlPolicy.formatTranspose as a function from a transpose position to text.
 */
package com.velritra.native421

internal class TransposeFormatter(private val policy: PlaybackControlPolicy) : (Int) -> String {
    override fun invoke(position: Int): String {
        return policy.formatTranspose(position)
    }
}
