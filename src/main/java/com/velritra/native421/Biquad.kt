/*
 * Implements a second-order IIR filter with coefficients normalised by a0, plus factories for
 * high-pass, peaking, high-shelf and low-shelf responses at a given sample rate.
 */
package com.velritra.native421

class Biquad private constructor(
    private val b0: Float,
    private val b1: Float,
    private val b2: Float,
    private val a1: Float,
    private val a2: Float,
) {
    /**
     * Filter state is carried between process calls, so one instance must serve one continuous
     * sample stream.
     */
    private var z1 = 0f
    private var z2 = 0f
    /**
     * Transposed direct form II: the output uses only the current input and z1, and both delays
     * are then updated from that input and output.
     */
    fun process(input: Float): Float { val output = b0 * input + z1; z1 = b1 * input - a1 * output + z2; z2 = b2 * input - a2 * output; return output }
    companion object {
        fun highPass(sampleRate: Int, frequency: Double, q: Double): Biquad {
            // For 48000 Hz, 12000 Hz and q 0.5, w0 is π/2, cos is 0, a is 1 and norm is 2, giving
            // 0.25, -0.5, 0.25, 0, 0.
            val w0 = 2.0 * Math.PI * frequency / sampleRate; val c = kotlin.math.cos(w0); val a = kotlin.math.sin(w0) / (2.0 * q); val norm = 1 + a
            return Biquad(((1 + c) / 2 / norm).toFloat(), (-(1 + c) / norm).toFloat(), ((1 + c) / 2 / norm).toFloat(), (-2 * c / norm).toFloat(), ((1 - a) / norm).toFloat())
        }
        fun peaking(sampleRate: Int, frequency: Double, q: Double, gainDb: Double): Biquad {
            // Gain uses 10^(dB/40). At 0 dB, a is 1, the numerator equals the denominator, and the
            // filter passes input unchanged.
            val a = Math.pow(10.0, gainDb / 40.0); val w0 = 2.0 * Math.PI * frequency / sampleRate; val c = kotlin.math.cos(w0); val alpha = kotlin.math.sin(w0) / (2.0 * q); val norm = 1 + alpha / a
            return Biquad(((1 + alpha * a) / norm).toFloat(), (-2 * c / norm).toFloat(), ((1 - alpha * a) / norm).toFloat(), (-2 * c / norm).toFloat(), ((1 - alpha / a) / norm).toFloat())
        }
        fun highShelf(sampleRate: Int, frequency: Double, gainDb: Double): Biquad {
            val a = Math.pow(10.0, gainDb / 40.0); val w0 = 2.0 * Math.PI * frequency / sampleRate; val c = kotlin.math.cos(w0); val s = kotlin.math.sin(w0)
            // The shelf slope is fixed: alpha is sin(w0)/√2 for every gain.
            val alpha = s / 2.0 * kotlin.math.sqrt(2.0); val beta = 2.0 * kotlin.math.sqrt(a) * alpha
            val b0 = a * ((a + 1) + (a - 1) * c + beta); val b1 = -2.0 * a * ((a - 1) + (a + 1) * c); val b2 = a * ((a + 1) + (a - 1) * c - beta)
            val a0 = (a + 1) - (a - 1) * c + beta; val a1 = 2.0 * ((a - 1) - (a + 1) * c); val a2 = (a + 1) - (a - 1) * c - beta
            return Biquad((b0 / a0).toFloat(), (b1 / a0).toFloat(), (b2 / a0).toFloat(), (a1 / a0).toFloat(), (a2 / a0).toFloat())
        }
        fun lowShelf(sampleRate: Int, frequency: Double, gainDb: Double): Biquad {
            val a = Math.pow(10.0, gainDb / 40.0); val w0 = 2.0 * Math.PI * frequency / sampleRate; val c = kotlin.math.cos(w0); val s = kotlin.math.sin(w0)
            // The square-root term is held at 1e-6 or more, which keeps alpha from being zero when
            // a is 1 (0 dB); its magnitude is taken, since a cut (a below 1) makes the product negative.
            val alpha = s / 2.0 * kotlin.math.sqrt(kotlin.math.abs((a + 1) * (a - 1))).coerceAtLeast(1e-6); val beta = 2.0 * kotlin.math.sqrt(a) * alpha
            val b0 = a * ((a + 1) - (a - 1) * c + beta); val b1 = 2.0 * a * ((a - 1) - (a + 1) * c); val b2 = a * ((a + 1) - (a - 1) * c - beta)
            val a0 = (a + 1) + (a - 1) * c + beta; val a1 = -2.0 * ((a - 1) + (a + 1) * c); val a2 = (a + 1) + (a - 1) * c - beta
            return Biquad((b0 / a0).toFloat(), (b1 / a0).toFloat(), (b2 / a0).toFloat(), (a1 / a0).toFloat(), (a2 / a0).toFloat())
        }
    }
}
