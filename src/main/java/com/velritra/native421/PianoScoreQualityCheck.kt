/*
 * Scans a PianoScore once and builds a report of blocking errors and advisory warnings, along with
 * counts and a key label. Errors cover an empty score, measures with no positive length, and notes
 * outside their measure. Warnings cover the share of empty measures, the share of accidentals and
 * a missing staff. Only notes with a positive duration are counted.
 */
package com.velritra.native421

object PianoScoreQualityCheck {
    fun inspect(score: PianoScore): PianoScoreQualityReport {
        // Zero-length notes are dropped here, so the counts and percentages below ignore them, but
        // the INVALID_NOTE check still sees them.
        val notes = score.measures.flatMap { it.notes }.filter { it.durationBeats > 0.0 }
        val accidentals = notes.count { it.accidental != null }
        val errors = mutableListOf<PianoScoreQualityIssue>()
        val warnings = mutableListOf<PianoScoreQualityIssue>()

        if (notes.isEmpty()) {
            errors += PianoScoreQualityIssue(PianoScoreQualityIssue.Code.EMPTY_SCORE)
        }
        // An empty measure list also leaves the note list empty, so such a score gets both
        // EMPTY_SCORE and INVALID_MEASURE.
        if (score.measures.isEmpty() || score.measures.any { it.beats <= 0.0 }) {
            errors += PianoScoreQualityIssue(PianoScoreQualityIssue.Code.INVALID_MEASURE)
        }
        // A note must start inside its measure (with a small tolerance) and have a positive length.
        if (score.measures.any { measure ->
                measure.notes.any { note ->
                    note.startBeat < -0.0001 ||
                        note.startBeat >= measure.beats + 0.0001 ||
                        note.durationBeats <= 0.0
                }
            }
        ) {
            errors += PianoScoreQualityIssue(PianoScoreQualityIssue.Code.INVALID_NOTE)
        }

        val emptyMeasures = score.measures.count { it.notes.isEmpty() }
        val emptyPct = percentage(emptyMeasures, score.measures.size)
        // Example: 3 empty measures out of 20 give 15.0, which meets the 12 percent threshold and
        // is stored as the issue's percentage.
        if (emptyPct >= 12.0) {
            warnings += PianoScoreQualityIssue(PianoScoreQualityIssue.Code.MANY_EMPTY_MEASURES, emptyPct)
        }
        val accidentalPct = percentage(accidentals, notes.size)
        // The denominator is the filtered note count, so 5 accidentals among 25 notes give exactly
        // 20.0 and raise the warning.
        if (accidentalPct >= 20.0) {
            warnings += PianoScoreQualityIssue(PianoScoreQualityIssue.Code.HIGH_ACCIDENTAL_DENSITY, accidentalPct)
        }
        // Both the treble and the bass staff should contain at least one note.
        if (!notes.any { it.treble } || !notes.any { !it.treble }) {
            warnings += PianoScoreQualityIssue(PianoScoreQualityIssue.Code.MISSING_STAFF)
        }

        return PianoScoreQualityReport(
            measureCount = score.measures.size,
            noteCount = notes.size,
            accidentalCount = accidentals,
            keyLabel = score.keySignature.keyLabel(),
            errors = errors.distinct(),
            warnings = warnings.distinct(),
        )
    }

    /**
     * Returns 0.0 when the total is zero, so a score with no measures or no notes never triggers
     * the percentage warnings.
     */
    private fun percentage(part: Int, total: Int): Double = if (total <= 0) 0.0 else part * 100.0 / total

    // The receiver is the key signature as a count of fifths (negative for flats).
    private fun Int.keyLabel(): String {
        // Any value above 6, and also any value below -7, falls through to else and is labelled as
        // C-sharp.
        val major = when (this) {
            -7 -> "C-flat major"
            -6 -> "G-flat major"
            -5 -> "D-flat major"
            -4 -> "A-flat major"
            -3 -> "E-flat major"
            -2 -> "B-flat major"
            -1 -> "F major"
            0 -> "C major"
            1 -> "G major"
            2 -> "D major"
            3 -> "A major"
            4 -> "E major"
            5 -> "B major"
            6 -> "F-sharp major"
            else -> "C-sharp major"
        }
        val minor = when (this) {
            -7 -> "A-flat minor"
            -6 -> "E-flat minor"
            -5 -> "B-flat minor"
            -4 -> "F minor"
            -3 -> "C minor"
            -2 -> "G minor"
            -1 -> "D minor"
            0 -> "A minor"
            1 -> "E minor"
            2 -> "B minor"
            3 -> "F-sharp minor"
            4 -> "C-sharp minor"
            5 -> "G-sharp minor"
            6 -> "D-sharp minor"
            else -> "A-sharp minor"
        }
        // Example: -3 yields "E-flat major / C minor".
        return "$major / $minor"
    }
}
