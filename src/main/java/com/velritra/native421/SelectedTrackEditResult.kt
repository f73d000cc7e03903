/*
 * Holds the outcome of a queue edit: the play index to use afterwards, and whether the playing
 * track was removed.
 */
package com.velritra.native421

data class SelectedTrackEditResult(
    val playIndex: Int,
    val stoppedPlayback: Boolean
)
