/*
 * Converts a phone sync compensation between milliseconds, a slider position, a wait delay and a
 * display label. Every value is clamped to ±250 ms and rounded to 10 ms steps.
 */
package com.velritra.native421

import kotlin.math.roundToInt

object PhoneSyncPolicy {
    const val PREFERENCE_KEY = "手机同步补偿毫秒"
    const val MIN_COMPENSATION_MS = -250
    const val MAX_COMPENSATION_MS = 250
    const val STEP_MS = 10
    const val DEFAULT_COMPENSATION_MS = 0
    const val CENTER_POSITION = 25
    const val MAX_POSITION = 50
    private const val BASE_DELAY_MS = 40

    /**
     * For example, 137 becomes 13.7 steps, rounds to 14 and returns 140.
     */
    fun normalize(value: Int): Int = ((value.coerceIn(MIN_COMPENSATION_MS, MAX_COMPENSATION_MS).toDouble() / STEP_MS).roundToInt() * STEP_MS)
    /**
     * Position 25 gives 0; position 30 gives 50; position 0 gives -250.
     */
    fun positionToCompensation(position: Int): Int = normalize((position.coerceIn(0, MAX_POSITION) - CENTER_POSITION) * STEP_MS)
    fun compensationToPosition(compensation: Int): Int = normalize(compensation) / STEP_MS + CENTER_POSITION
    /**
     * The base delay of 40 minus the compensation gives the wait; +100 gives 0 and -250 gives 290.
     */
    fun waitMillis(compensation: Int): Long = (BASE_DELAY_MS - normalize(compensation)).coerceIn(0, BASE_DELAY_MS + MAX_COMPENSATION_MS).toLong()
    fun format(compensation: Int): String {
        val value = normalize(compensation)
        return when {
            value > 0 -> "+$value ms (phone faster)"
            value < 0 -> "$value ms (phone slower)"
            else -> "0 ms (in sync)"
        }
    }
}
