/*
 * Summarizes one inspection: canSend is true only when there are no errors, and issues lists
 * errors before warnings.
 */
package com.velritra.native421

data class PianoScoreQualityReport(
    val measureCount: Int,
    val noteCount: Int,
    val accidentalCount: Int,
    val keyLabel: String,
    val errors: List<PianoScoreQualityIssue>,
    val warnings: List<PianoScoreQualityIssue>,
) {
    val canSend: Boolean get() = errors.isEmpty()
    val issues: List<PianoScoreQualityIssue> get() = errors + warnings
}
