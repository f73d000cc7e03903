/*
 * Marks a tempo change at a tick, given as microseconds per quarter note.
 */
package com.velritra.native421

data class PianoScoreTempo(
    val tick: Long,
    val microsecondsPerQuarter: Int,
)
