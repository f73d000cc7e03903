/*
 * Resumes paused playback on whichever routes can still continue, then restores the playing UI at
 * resumeAt (seconds). The piano route needs canResumePiano, a successful stream resume and a sent play
 * command. The speaker route resumes whichever phone player is active, checking phoneAudioPlayer
 * first.
 */
package com.velritra.native421

import android.widget.ImageButton

internal class PhoneResumeAction(
    private val canResumePiano: Boolean,
    private val activity: MainActivity,
    private val resumeAt: Int
) : () -> Unit {
    override fun invoke() {
        // If sending play fails, the stream that was just resumed is paused again, leaving the
        // piano route off.
        val pianoResumed = canResumePiano && activity.phoneMidiStream.resumePlayback() &&
            activity.connection.send(GqProtocol.play).also { resumed ->
                if (!resumed) activity.phoneMidiStream.pause()
            }
        val speakerResumed = when {
            activity.phoneAudioPlayer.isActive() -> activity.phoneAudioPlayer.resume()
            activity.phoneSongPlayer.isActive -> activity.phoneSongPlayer.resume()
            else -> false
        }
        // The state falls back to paused only when both routes fail, so one route that resumes is
        // enough to continue.
        if (!pianoResumed && !speakerResumed) {
            activity.state.playing = false
            activity.state.paused = true
            activity.toast("Failed to resume playback; press stop and play again")
            return
        }
        if (pianoResumed) {
            activity.phoneMidiStream.onPlayCommandSent()
            activity.startPhonePianoTicker(startPositionMillis = resumeAt * 1000)
        }
        if (speakerResumed) activity.startPhoneAudioTicker()
        activity.state.playing = true
        activity.state.paused = false
        activity.state.normalState = true
        activity.playbackElapsedSeconds = resumeAt
        activity.setPlaybackAnimation(true)
        activity.updateTrackLabel()
        activity.findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.ic_pause_modern)
        activity.renderPlaybackProgress()
    }
}
