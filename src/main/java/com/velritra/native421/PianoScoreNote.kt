/*
 * Holds one placed note: MIDI pitch, start and length in beats, staff, and optional tie and
 * accidental data.
 */
package com.velritra.native421

data class PianoScoreNote(
    val midi: Int,
    val startBeat: Double,
    val durationBeats: Double,
    val treble: Boolean,
    val channel: Int = 0,
    val track: Int = 0,
    val velocity: Int = 0,
    val accidental: Int? = null,
    val tieStart: Boolean = false,
    val tieEnd: Boolean = false,
)
