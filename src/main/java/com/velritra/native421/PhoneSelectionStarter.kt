/*
 * Starts a chosen track on the piano, the phone speaker or both, with every input fixed at
 * construction. The piano MIDI stream is tried first, and its outcome tells the phone's MIDI
 * player whether host music shares the DSP. Each route's result sets a MainActivity flag and an
 * inverted "finished" flag, so a route that never started already counts as done.
 */
package com.velritra.native421

import android.widget.ImageButton
import kotlin.jvm.internal.Ref

internal class PhoneSelectionStarter(
    private val pianoPrepared: Ref.BooleanRef,
    private val activity: MainActivity,
    private val wantsPhoneOutput: Boolean,
    private val isMidi: Boolean,
    private val path: String,
    private val inspection: PianoTrackInspector.Inspection
) : () -> Unit {
    override fun invoke() {
        // Controls are sent just before the stream starts; when the piano is not prepared, neither
        // happens and the piano route stays off.
        val usePianoStream = if (pianoPrepared.element) {
            activity.sendPlaybackControlsForCurrentTrack()
            activity.phoneMidiStream.start()
        } else {
            false
        }
        activity.phonePlaybackUsesPiano = usePianoStream
        activity.phonePianoStreamFinished = !usePianoStream
        // True only when the piano stream started and phone output is also wanted.
        activity.phonePlaybackAwaitingPianoStart = usePianoStream && wantsPhoneOutput
        if (usePianoStream) activity.startPhonePianoTicker(0)

        // With wantsPhoneOutput false, the && skips both players entirely; MIDI tracks go to
        // phoneAudioPlayer, anything else to phoneSongPlayer.
        val usePhoneAudio = wantsPhoneOutput && if (isMidi) {
            activity.phoneAudioPlayer.play(
                path = path,
                onPrepared = activity::handlePhoneAudioPrepared,
                onFinished = activity::handlePhoneSpeakerFinished,
                onError = activity::handlePhoneAudioError,
                hostMusicSharesDsp = usePianoStream,
                hostInspection = inspection
            )
        } else {
            activity.phoneSongPlayer.play(
                path = path,
                onPrepared = activity::handlePhoneAudioPrepared,
                onCompleted = activity::handlePhoneSpeakerFinished,
                onError = activity::handlePhoneAudioError
            )
        }
        activity.phonePlaybackUsesSpeaker = usePhoneAudio
        activity.phoneSpeakerFinished = !usePhoneAudio
        if (usePhoneAudio && !usePianoStream) activity.phonePlaybackAwaitingPianoStart = false

        // With no route started, the playing state and UI below are left untouched and the play
        // command is never sent.
        if (!usePianoStream && !usePhoneAudio) {
            activity.toast("This track cannot be played by the phone or the piano")
            return
        }
        if (usePianoStream) {
            activity.phoneMidiStream.onPlayCommandSent()
            activity.connection.send(GqProtocol.play)
            if (usePhoneAudio) activity.schedulePhoneSpeakerForHostStart()
        }
        if (!isMidi && usePhoneAudio) {
            activity.toast(activity.getString(R.string.phone_song_phone_only))
        }
        activity.state.playing = true
        activity.state.paused = false
        activity.state.normalState = true
        activity.playbackElapsedSeconds = 0
        activity.setPlaybackAnimation(true)
        activity.playbackTitleGate.confirm()
        activity.updateTrackLabel()
        activity.findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.ic_pause_modern)
        activity.renderPlaybackProgress()
    }
}
