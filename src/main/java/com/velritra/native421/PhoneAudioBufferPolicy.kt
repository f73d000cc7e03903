/*
 * Sizes phone audio buffers. Render samples are at least 4096 or half the minimum byte count, and
 * track bytes are the larger of four times the minimum or 32 per render sample.
 */
package com.velritra.native421

object PhoneAudioBufferPolicy {
    const val MIN_BUFFER_SAMPLES = 4096
    const val BUFFER_REPEATS = 8

    fun renderSamples(minimumTrackBytes: Int): Int = maxOf(MIN_BUFFER_SAMPLES, minimumTrackBytes / 2)

    fun trackBytes(minimumTrackBytes: Int, renderSamples: Int): Int =
        maxOf(minimumTrackBytes * 4, renderSamples * 32)
}
