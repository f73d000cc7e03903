/*
 * Plays a MIDI track on the phone's speaker through the app's SoundFont synthesiser. Its callers
 * (the main screen's phone output, the cloud hall and the cloud queue screen) use one play
 * signature; the synthesis itself comes with the phone playback.
 */
package com.velritra.native421

import android.content.Context

class PhoneMidiAudioPlayer(private val context: Context) {
    /** Output gain 0..1, applied live to the current track. */
    @Volatile var playbackGain = 1f

    fun play(
        path: String,
        onPrepared: (Int) -> Unit,
        onFinished: () -> Unit,
        onError: (what: Int, extra: Int) -> Unit,
        hostMusicSharesDsp: Boolean = false,
        hostInspection: PianoTrackInspector.Inspection? = null,
    ): Boolean = TODO("the SoundFont synthesis comes with the phone playback")

    fun isActive(): Boolean = TODO("the SoundFont synthesis comes with the phone playback")

    fun resume(): Boolean = TODO("the SoundFont synthesis comes with the phone playback")

    fun stop() {
    }
}
