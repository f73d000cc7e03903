/*
 * Holds one immutable piano score: its notes, measures, time signatures, key and tempo changes.
 */
package com.velritra.native421

/**
 * By default a score has one 4/4 time signature at 0.0 and one tempo entry at 0L.
 */
data class PianoScore(
    val title: String,
    val notes: List<PianoScoreNote>,
    val measures: List<PianoScoreMeasure>,
    val timeSignatures: List<PianoScoreTimeSignature> = listOf(PianoScoreTimeSignature(0.0, 4, 4)),
    val keySignature: Int = 0,
    val ticksPerQuarter: Int = 480,
    val tempoChanges: List<PianoScoreTempo> = listOf(PianoScoreTempo(0L, 500_000)),
)
