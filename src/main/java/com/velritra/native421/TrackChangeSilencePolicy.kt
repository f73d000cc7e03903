/*
 * Callers send nothing extra whenever this returns null; only all three flags together yield the
 * pause frame.
 */
package com.velritra.native421

/**
 * Returns a pause frame to send before selecting another track when the TF
 * source is connected and was playing; otherwise no frame is needed.
 */
object TrackChangeSilencePolicy {
    fun silenceFrameBeforeSelection(isTf: Boolean, connected: Boolean, wasPlaying: Boolean): ByteArray? =
        if (isTf && connected && wasPlaying) GqProtocol.pause else null
}
