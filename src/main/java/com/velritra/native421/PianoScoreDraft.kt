/*
 * Describes a saved score draft with its files, status and counts, and builds a one-line summary
 * from them.
 */
package com.velritra.native421

import java.io.File

data class PianoScoreDraft(
    val id: String,
    val title: String,
    val directory: File,
    val sourceMidi: File,
    val musicXml: File,
    val createdAt: Long,
    val status: String,
    val qualityPercent: Int,
    val measureCount: Int,
    val noteCount: Int,
    val keySignature: Int,
) {
    val summary: String
        get() {
            // Any status other than calibrated or review, including STATUS_DRAFT or an unknown
            // string, reads as Draft.
            val base = when (status) {
                STATUS_CALIBRATED -> "Calibrated"
                STATUS_REVIEW -> "Pending manual review"
                else -> "Draft"
            }
            // For example, review, 80, 12 and 340 give "Pending manual review · 80% · 12 measures
            // · 340 notes".
            return "$base · $qualityPercent% · $measureCount measures · $noteCount notes"
        }

    companion object {
        const val STATUS_DRAFT = "draft"
        const val STATUS_CALIBRATED = "calibrated"
        const val STATUS_REVIEW = "review"
    }
}
