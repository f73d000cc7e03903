/*
 * Exposes PlaybackMusicVolumePolicy.normalize as an (Int) -> Int function over a percent.
 */
package com.velritra.native421

internal class PlaybackMusicVolumeNormalizer(private val policy: PlaybackMusicVolumePolicy) : (Int) -> Int {
    override fun invoke(percent: Int): Int {
        return policy.normalize(percent)
    }
}
