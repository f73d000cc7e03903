/*
 * One score bar: beat position, length, time signature and notes.
 */
package com.velritra.native421

data class PianoScoreMeasure(
    val number: Int,
    val startBeat: Double,
    val beats: Double,
    val numerator: Int,
    val denominator: Int,
    val notes: List<PianoScoreNote>
)
