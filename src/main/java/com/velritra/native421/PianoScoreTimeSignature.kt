/*
 * Marks a time signature that takes effect at a given beat position.
 */
package com.velritra.native421

data class PianoScoreTimeSignature(
    val startBeat: Double,
    val numerator: Int,
    val denominator: Int,
)
