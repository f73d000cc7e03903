/*
 * Compresses a stereo pair one frame at a time. The larger absolute input drives a single
 * envelope, which yields a 2.6:1 gain above 0.30. That gain is smoothed and applied, with fixed
 * makeup, equally to both channels. envelope and gain persist between process calls, so frames
 * must arrive in order, and each result is read from left and right.
 */
package com.velritra.native421

import kotlin.math.abs

// 스테레오 링크 컴프레서: 좌/우 절댓값의 최댓값 하나로 엔벌로프를 추적하고,
// 계산된 게인을 양 채널에 동일하게 적용한다.

internal class LinkedDynamics(private val sampleRate: Int) {
    // 엔벌로프 추적 계수(어택 4ms, 릴리스 180ms).
    private val detectAttack = Math.exp(-1.0 / (sampleRate * 0.004)).toFloat()
    /**
     * Each coefficient is exp(-1/(sampleRate·seconds)); at 48000 Hz the 4 ms attack gives about
     * 0.9948.
     */
    private val detectRelease = Math.exp(-1.0 / (sampleRate * 0.18)).toFloat()
    // 게인 평활 계수(어택 6ms, 릴리스 220ms).
    private val gainAttack = Math.exp(-1.0 / (sampleRate * 0.006)).toFloat()
    private val gainRelease = Math.exp(-1.0 / (sampleRate * 0.22)).toFloat()
    private var envelope = 0f
    private var gain = 1f

    var left = 0f; private set
    var right = 0f; private set

    /** 한 프레임 갱신. 입력에 평활 게인과 메이크업 게인을 곱해 [left]/[right] 로 노출. */
    fun process(inLeft: Float, inRight: Float) {
        val peak = maxOf(abs(inLeft), abs(inRight))
        // 결합 피크의 비대칭(어택/릴리스) 추적.
        envelope = if (peak > envelope) {
            detectAttack * envelope + (1f - detectAttack) * peak
        } else {
            detectRelease * envelope + (1f - detectRelease) * peak
        }
        // 임곗값을 넘는 부분만 RATIO 로 눌러 주는 목표 게인.
        val targetGain = if (envelope > THRESHOLD) {
            // An envelope of 0.56 gives 0.30 + 0.26/2.6 = 0.40, so the target gain is 0.40/0.56 ≈
            // 0.714 before smoothing and the 1.18 makeup.
            val compressed = THRESHOLD + (envelope - THRESHOLD) / RATIO
            compressed / envelope
        } else {
            1f
        }
        // 게인이 내려갈 때는 어택, 올라갈 때는 릴리스 계수로 평활화한다.
        val smoothing = if (targetGain < gain) gainAttack else gainRelease
        gain = smoothing * gain + (1f - smoothing) * targetGain
        left = inLeft * gain * MAKEUP_GAIN
        right = inRight * gain * MAKEUP_GAIN
    }

    private companion object {
        const val THRESHOLD = 0.30f
        const val RATIO = 2.60f
        const val MAKEUP_GAIN = 1.18f
    }
}
