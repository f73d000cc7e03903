/*
 * Runs each stereo sample through a per-channel EQ chain and sums the two dry results to mono to
 * feed a shared reverb. A small share of the reverb is added back to each side, then both sides
 * pass through linked dynamics and a final tanh limiter. Each process call overwrites left and
 * right, so callers read them after every sample. The filters, reverb and dynamics keep state
 * between calls, so samples must arrive in order.
 */
package com.velritra.native421

import kotlin.math.tanh

class PianoToneProcessor(sampleRate: Int) {
    /**
     * Hold the last output pair until the next process call. Both read 0 before the first call.
     */
    var left = 0f
        private set
    var right = 0f
        private set

    private val leftChain = ChannelChain(sampleRate)
    private val rightChain = ChannelChain(sampleRate)
    private val reverb = StereoReverb(sampleRate)
    private val dynamics = LinkedDynamics(sampleRate)

    fun process(leftIn: Float, rightIn: Float) {
        val dryLeft = leftChain.process(leftIn)
        val dryRight = rightChain.process(rightIn)
        reverb.process((dryLeft + dryRight) * 0.5f)

        // REVERB_MIX scales the wet signal before it is added. For example, a reverb output of 0.5
        // adds about 0.0525 to the dry sample.
        val leftToLimiter = dryLeft + reverb.left * REVERB_MIX
        val rightToLimiter = dryRight + reverb.right * REVERB_MIX

        dynamics.process(leftToLimiter, rightToLimiter)
        left = softLimit(dynamics.left)
        right = softLimit(dynamics.right)
    }

    fun process(input: Float) = process(input, input)

    private fun softLimit(value: Float): Float {
        // The input is capped at ±4, where tanh is already about 0.9993, so the clamp at 0.98 is
        // what bounds loud peaks.
        val clipped = value.coerceIn(-4f, 4f)
        return tanh(clipped.toDouble()).toFloat().coerceIn(-0.98f, 0.98f)
    }

    private class ChannelChain(sampleRate: Int) {
        private val highPass = Biquad.highPass(sampleRate, 26.0, 0.707)
        private val depth = Biquad.lowShelf(sampleRate, 95.0, 3.2)
        private val body = Biquad.peaking(sampleRate, 190.0, 0.60, 2.4)
        private val boxiness = Biquad.peaking(sampleRate, 850.0, 1.10, -1.6)
        private val presence = Biquad.peaking(sampleRate, 3100.0, 0.80, 2.2)
        private val air = Biquad.highShelf(sampleRate, 6800.0, 3.4)

        fun process(input: Float): Float {
            val shaped = air.process(
                presence.process(
                    boxiness.process(
                        body.process(
                            depth.process(
                                highPass.process(input)
                            )
                        )
                    )
                )
            )
            // Dividing by tanh(1.06) gives exactly 1 for an input of 1. Small signals gain about
            // 1.35 times (1.06/0.786), and larger ones are compressed toward about ±1.27.
            return tanh((shaped * 1.06f).toDouble()).toFloat() / TANH_DRIVE
        }

        private companion object {
            val TANH_DRIVE = tanh(1.06).toFloat()
        }
    }

    private companion object {
        const val REVERB_MIX = 0.105f
    }
}
