/*
 * Result of one keypad press: the digits to show, the command bytes to send or null, and a flag
 * for resetting the playback clock.
 */
package com.velritra.native421

data class DirectTrackSelection(
    val display: String,
    val command: ByteArray?,
    val resetPlaybackClock: Boolean,
)
