/*
 * Pairs an issue code with the percentage that triggered it, or zero for codes without one.
 */
package com.velritra.native421

data class PianoScoreQualityIssue(
    val code: Code,
    val percentage: Double = 0.0,
) {
    enum class Code {
        EMPTY_SCORE,
        INVALID_MEASURE,
        INVALID_NOTE,
        MANY_EMPTY_MEASURES,
        HIGH_ACCIDENTAL_DENSITY,
        MISSING_STAFF,
    }
}
