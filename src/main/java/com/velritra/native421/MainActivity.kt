/*
 * The launcher and main player screen: it drives the piano through the app's OriginalConnection
 * and plays phone tracks on the piano, the phone or both. The helpers written for it
 * (PhoneSelectionStarter, PhoneResumeAction, SelectedTrackRevealer, the Seek listeners and the
 * score overlay listener) reach it through the members below.
 */
package com.velritra.native421

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.BaseAdapter
import android.widget.Toast

class MainActivity : LocalizedActivity() {
    val app: PianoApplication get() = application as PianoApplication
    val state: E4AState get() = app.state
    val connection: OriginalConnection get() = app.connection
    val handler = Handler(Looper.getMainLooper())

    val phoneMidiStream by lazy {
        PhoneMidiStream(connection, { state.midiToFil }, onFinished = { phonePianoStreamFinished = true })
    }
    val phoneAudioPlayer by lazy { PhoneMidiAudioPlayer(this) }
    val phoneSongPlayer by lazy { PhoneSongAudioPlayer(this) }
    val playbackTitleGate = PlaybackTitleGate()

    var playbackElapsedSeconds = 0
    var phonePlaybackUsesPiano = false
    var phonePianoStreamFinished = true
    var phonePlaybackAwaitingPianoStart = false
    var phonePlaybackUsesSpeaker = false
    var phoneSpeakerFinished = true

    // The selected-track list is revealed in steps; a newer render bumps the generation.
    var selectedTrackRenderGeneration = 0
    var revealedSelectedTrackCount = 0
    lateinit var selectedTrackAdapter: BaseAdapter
    var pendingScrollSelectedPosition = -1
    var selectedTrackRevealRunnable: Runnable? = null
    lateinit var pianoScoreOverlay: View

    fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    fun send(data: ByteArray): Boolean = connection.send(data)

    fun startPhonePianoTicker(startPositionMillis: Int) {
    }

    fun startPhoneAudioTicker() {
    }

    fun setPlaybackAnimation(playing: Boolean) {
    }

    fun updateTrackLabel() {
    }

    fun renderPlaybackProgress() {
    }

    fun sendPlaybackControlsForCurrentTrack() {
    }

    fun schedulePhoneSpeakerForHostStart() {
    }

    fun scrollSelectedTrackIntoView() {
    }

    fun handlePhoneAudioPrepared(startMillis: Int) {
    }

    fun handlePhoneSpeakerFinished() {
        phoneSpeakerFinished = true
    }

    fun handlePhoneAudioError(what: Int, extra: Int) {
    }
}
