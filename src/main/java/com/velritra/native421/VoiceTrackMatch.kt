/*
 * Immutable value pairing a track's index and title with a score.
 */
package com.velritra.native421

data class VoiceTrackMatch(
    val index: Int,
    val title: String,
    val score: Int
)
