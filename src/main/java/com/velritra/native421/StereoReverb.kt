/*
 * A mono-in, stereo-out reverb: each channel sums four parallel feedback combs, scales the sum,
 * then chains two all-pass stages. Call process once per input sample, then read left and right,
 * which hold that sample's output until the next call.
 */
package com.velritra.native421

import kotlin.ranges.coerceAtLeast

internal class StereoReverb(sampleRate: Int) {
    /**
     * Right-channel lengths differ slightly from the left so the channels decorrelate; at 48 kHz,
     * 1557 scales by integer division to 1694 frames, and very low rates clamp to 8.
     */
    private val leftComb = listOf(1557, 1617, 1491, 1422).map { Comb(it.scaled(sampleRate)) }
    private val rightComb = listOf(1580, 1640, 1514, 1445).map { Comb(it.scaled(sampleRate)) }
    private val leftAllPass = listOf(556, 441).map { AllPass(it.scaled(sampleRate)) }
    private val rightAllPass = listOf(579, 464).map { AllPass(it.scaled(sampleRate)) }

    var left: Float = 0f
        private set
    var right: Float = 0f
        private set

    fun process(input: Float) {
        var l = 0f
        var r = 0f
        leftComb.forEach { l += it.process(input) }
        rightComb.forEach { r += it.process(input) }
        // Scales the four-comb sum by a quarter.
        l *= 0.25f
        r *= 0.25f
        leftAllPass.forEach { l = it.process(l) }
        rightAllPass.forEach { r = it.process(r) }
        left = l
        right = r
    }

    // Delay lengths are given in frames at 44.1 kHz.
    private fun Int.scaled(sampleRate: Int): Int = (this * sampleRate / 44_100).coerceAtLeast(8)

    private class Comb(size: Int) {
        private val buffer = FloatArray(size)
        private var index = 0
        // One-pole low-pass state carried between calls, so each recirculation loses more high
        // frequency.
        private var damped = 0f

        fun process(input: Float): Float {
            val output = buffer[index]
            // With DAMPING 0.15 the stored value keeps 85% of the fresh output, and FEEDBACK 0.78
            // below one makes the tail decay.
            damped = output * (1f - DAMPING) + damped * DAMPING
            buffer[index] = input + damped * FEEDBACK
            index++
            if (index == buffer.size) index = 0
            return output
        }

        private companion object {
            const val FEEDBACK = 0.78f
            const val DAMPING = 0.15f
        }
    }

    private class AllPass(size: Int) {
        private val buffer = FloatArray(size)
        private var index = 0

        fun process(input: Float): Float {
            val delayed = buffer[index]
            // The buffer stores the input plus half the delayed value; the caller receives the
            // delayed value minus the current input.
            buffer[index] = input + delayed * 0.5f
            index++
            if (index == buffer.size) index = 0
            return delayed - input
        }
    }
}
