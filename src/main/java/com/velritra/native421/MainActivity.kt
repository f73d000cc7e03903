/*
 * The launcher and main player screen: it drives the piano through the app's OriginalConnection
 * and plays phone tracks on the piano, the phone or both. The helpers written for it
 * (PhoneSelectionStarter, PhoneResumeAction, SelectedTrackRevealer, the Seek listeners and the
 * score overlay listener) reach it through the members below.
 */
package com.velritra.native421

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.PopupMenu
import kotlin.jvm.internal.Ref

class MainActivity : LocalizedActivity() {
    val app: PianoApplication get() = application as PianoApplication
    val state: E4AState get() = app.state
    val connection: OriginalConnection get() = app.connection
    val handler = Handler(Looper.getMainLooper())

    val phoneMidiStream by lazy {
        PhoneMidiStream(connection, { state.midiToFil }, onFinished = { phonePianoStreamFinished = true; advanceWhenPhoneRoutesDone() })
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

    private val playback by lazy { OriginalPlayback(connection, OriginalPlaylist(true)) }
    private val directTrackSelector = DirectTrackSelector()
    private val selectionGuard = ReceiverSelectionGuard()
    private val trackTracker = ReceiverPlaybackTrackTracker()
    private val durationStore by lazy { ReceiverDurationStore.getInstance(this) }
    private var updateManager: AppUpdateManager? = null
    private var librarySync: LibrarySyncCoordinator? = null
    /** A shared TF or USB track waiting for the sync of its table, whose stop would otherwise end it. */
    private var afterLibrarySync: (() -> Unit)? = null
    /** The track number the receiver last reported or was sent, for titles outside the selection. */
    private var receiverTrackNumber = 0
    /** The rows on screen: one source, or every source after the "All" tab or a network return. */
    private var rows = emptyList<SelectedTrackView>()
    private var showAllSources = false
    private var searchQuery = ""
    private var selectionVersion = 0L
    private var discSpin: ObjectAnimator? = null
    /** The open row menu, kept so that it can be dismissed with the screen. */
    internal var rowMenu: PopupMenu? = null

    private lateinit var playButton: ImageButton
    private lateinit var trackLabel: TextView
    private lateinit var progressBar: SeekBar
    private lateinit var playTime: TextView
    private lateinit var appStatus: TextView
    private lateinit var networkIcon: ImageView
    private lateinit var recordDisc: TurntableDiscView
    private lateinit var tonearm: TurntableTonearmView
    private lateinit var trackList: ListView
    private lateinit var trackEmpty: TextView
    private lateinit var trackCount: TextView

    /** Parsed updates arrive on the MQTT or BLE thread; they are handled on the main thread. */
    private val receiverListener: (OriginalFrameParser.Update) -> Unit = { update ->
        handler.post { onReceiverUpdate(update) }
    }

    // Phone playback: its start requests, clocks, the parsed song (duration, score) and the path.
    private var phoneStartGeneration = 0
    private var phonePianoStartedAt = 0L
    private var phoneDurationSeconds = 0
    private var phoneSong: MidiSongParser.Song? = null
    private var phoneTrackPath: String? = null
    private var voiceRecognizer: SpeechRecognizer? = null

    private val phoneTicker = object : Runnable {
        override fun run() {
            if (!state.playing || !SourcePolicy.isPhoneSource(state.playerType)) return
            val ms = if (phonePlaybackUsesSpeaker && !phoneSpeakerFinished && !phonePlaybackAwaitingPianoStart) phonePlayerPositionMs()
            else (SystemClock.elapsedRealtime() - phonePianoStartedAt).toInt()
            playbackElapsedSeconds = ms / 1000
            renderPlaybackProgress()
            if (pianoScoreOverlay.visibility == View.VISIBLE) {
                pianoScoreOverlay.findViewById<PianoScoreView>(R.id.piano_score_page).updatePlayhead(ms / 1000.0)
            }
            handler.postDelayed(this, 500L)
        }
    }

    /** Once a second: the status line, and the clock of a playing receiver track. */
    private val ticker = object : Runnable {
        override fun run() {
            if (isReceiverPlaying()) {
                val duration = currentDurationSeconds()
                playbackElapsedSeconds = (playbackElapsedSeconds + 1).let { if (duration > 0) it.coerceAtMost(duration) else it }
                renderPlaybackProgress()
            }
            renderStatus()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_VelriTra)
        super.onCreate(savedInstanceState)
        // An unregistered user is sent to LoginActivity and this screen is already finishing.
        if (!AccountRegistrationGate.requireRegistered(this)) return
        setContentView(R.layout.activity_main_modern)
        playButton = findViewById(R.id.play)
        trackLabel = findViewById(R.id.current_track)
        progressBar = findViewById(R.id.progress)
        playTime = findViewById(R.id.play_time)
        appStatus = findViewById(R.id.app_status)
        networkIcon = findViewById(R.id.network_status_icon)
        recordDisc = findViewById(R.id.record_disc)
        tonearm = findViewById(R.id.tonearm)
        trackList = findViewById(R.id.selected_track_list)
        trackEmpty = findViewById(R.id.selected_track_empty)
        trackCount = findViewById(R.id.selected_track_count)

        playButton.setOnClickListener { togglePlayback() }
        findViewById<View>(R.id.stop).setOnClickListener { stopPlayback() }
        findViewById<View>(R.id.next).setOnClickListener { stepTrack(forward = true) }
        findViewById<View>(R.id.previous).setOnClickListener { stepTrack(forward = false) }
        findViewById<View>(R.id.playback_settings_button).setOnClickListener { showPlaybackSettings() }
        findViewById<View>(R.id.direct_track_button).setOnClickListener { showDirectTrackEntry() }
        findViewById<View>(R.id.library).setOnClickListener { startActivity(Intent(this, TrackListActivity::class.java)) }
        findViewById<View>(R.id.sync_catalog).setOnClickListener { beginLibrarySync(force = true) }
        findViewById<View>(R.id.clear_selected_tracks).setOnClickListener { clearSelectedTracks() }
        findViewById<View>(R.id.source_tf).setOnClickListener { selectSource("TF CARD") }
        findViewById<View>(R.id.source_usb).setOnClickListener { selectSource("USB stick") }
        findViewById<View>(R.id.source_phone).setOnClickListener { selectSource("Phone/Pad") }
        findViewById<View>(R.id.source_all).setOnClickListener { showAllSources = true; renderSelectedTracks() }
        findViewById<View>(R.id.source_net).setOnClickListener { startActivity(Intent(this, NetworkLibraryActivity::class.java)) }
        appStatus.setOnClickListener { offerRecovery() }
        // The receiver's clock drives the bar; it is not a seek control for TF or USB tracks, only for phone tracks.
        progressBar.setOnTouchListener { _, _ -> !SourcePolicy.isPhoneSource(state.playerType) || !phonePlaybackUsesSpeaker }
        findViewById<EditText>(R.id.selected_track_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString()?.trim().orEmpty()
                renderSelectedTracks()
            }
        })

        selectedTrackAdapter = SelectedTrackAdapter()
        trackList.adapter = selectedTrackAdapter
        trackList.setOnItemClickListener { _, _, position, _ -> playRow(position) }
        trackList.setOnItemLongClickListener { _, view, position, _ -> showRowMenu(view, position); true }

        findViewById<View>(R.id.phone_output_mode).setOnClickListener { cyclePhoneOutputMode() }
        findViewById<View>(R.id.voice_search).setOnClickListener { startVoiceSearch() }
        findViewById<View>(R.id.source_score).setOnClickListener { showScoreOverlay() }
        progressBar.setOnSeekBarChangeListener(seekListener(onStop = { seekPhone(it) }) {})
        bindScoreOverlay()
        bindSocialBar()
        connection.onReceiverPrompt = { type -> handler.post { phoneMidiStream.handlePrompt(type) } }
        BottomNavigationBinder.bind(this, BottomNavigationBinder.Tab.HOME)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = confirmExit()
        })
        connection.addParsedListener(receiverListener)
        AlarmPlaybackBridge.register { song ->
            // TF alarms play here; phone and network alarm tracks belong to the phone playback.
            AlarmToneCodec.isTf(song).also { tf -> if (tf) handler.post { playAlarmSong(song) } }
        }
        selectionVersion = state.prefs.getLong("曲源选择版本", 0L)
        loadCachedLibrary()
        renderSelectedTracks()
        updateTrackLabel()
        handleStartIntent(intent)
        updateManager = AppUpdateManager(this).also { it.checkAutomatically() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (::trackList.isInitialized) handleStartIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (!::trackList.isInitialized) return
        val version = state.prefs.getLong("曲源选择版本", 0L)
        if (version != selectionVersion) {
            selectionVersion = version
            state.prefs.getString("播放器类型", null)?.let { state.playerType = it }
            renderSelectedTracks()
        }
        AddedTrackPlaybackRequest.consume(state.prefs)?.let { startTrackAt(it) }
        renderPhoneOutputMode()
        if (connection.isConnected) send(GqProtocol.requestStatus)
        handler.removeCallbacks(ticker)
        ticker.run()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(ticker)
    }

    override fun onDestroy() {
        if (::trackList.isInitialized) {
            connection.removeParsedListener(receiverListener)
            connection.onReceiverPrompt = null
            app.social.removeMessageWatcher(socialWatcher)
            voiceRecognizer?.destroy()
            stopPhoneRoutes(sendStop = phonePlaybackUsesPiano && !phonePianoStreamFinished)
            AlarmPlaybackBridge.clear()
            librarySync?.release()
            librarySync = null
            updateManager?.close()
            discSpin?.cancel()
            rowMenu?.dismiss()
            handler.removeCallbacksAndMessages(null)
        }
        super.onDestroy()
    }

    fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    fun send(data: ByteArray): Boolean = connection.send(data)

    /** The piano's clock for a streamed phone track runs from startPositionMillis. */
    fun startPhonePianoTicker(startPositionMillis: Int) {
        phonePianoStartedAt = SystemClock.elapsedRealtime() - startPositionMillis
        startPhoneAudioTicker()
    }

    /** Twice a second while a phone track plays: elapsed time from the phone player or the piano's clock. */
    fun startPhoneAudioTicker() {
        handler.removeCallbacks(phoneTicker)
        phoneTicker.run()
    }

    /** Spins the record and lowers the tonearm while playing; both rest otherwise. */
    fun setPlaybackAnimation(playing: Boolean) {
        if (!::recordDisc.isInitialized) return
        if (playing) {
            if (discSpin == null) {
                discSpin = ObjectAnimator.ofFloat(recordDisc, View.ROTATION, recordDisc.rotation, recordDisc.rotation + 360f).apply {
                    duration = 6000L
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    start()
                }
            }
        } else {
            discSpin?.cancel()
            discSpin = null
        }
        tonearm.animate().rotation(if (playing) 18f else 0f).setDuration(400L).start()
    }

    /** Shows the current track's title: the selected row, else the receiver's track from its table. */
    fun updateTrackLabel() {
        if (!::trackLabel.isInitialized) return
        val title = currentTitle()
        trackLabel.text = when {
            title.isBlank() -> getString(R.string.home_no_track_selected)
            isPlaying() -> getString(R.string.home_now_playing, title)
            else -> title
        }
        val playing = isPlaying()
        playButton.setImageResource(if (playing) R.drawable.ic_pause_modern else R.drawable.ic_play_modern)
        playButton.contentDescription = if (playing) "Pause" else "Play"
    }

    /** The bar and the time from the receiver's elapsed seconds and the learned duration, when known. */
    fun renderPlaybackProgress() {
        if (!::progressBar.isInitialized) return
        val duration = currentDurationSeconds()
        progressBar.max = duration.coerceAtLeast(1)
        progressBar.progress = if (duration > 0) playbackElapsedSeconds.coerceAtMost(duration) else 0
        playTime.text = if (duration > 0) {
            getString(R.string.playback_position, clock(playbackElapsedSeconds), clock(duration))
        } else {
            clock(playbackElapsedSeconds)
        }
    }

    /** Volume, then tempo and transpose when the track's format takes them, before a track starts. */
    fun sendPlaybackControlsForCurrentTrack() {
        state.volume = GqProtocol.volume(PlaybackVolumePolicy.protocolVolume(state.prefs.getInt(PlaybackVolumePolicy.PREFERENCE_KEY, PlaybackVolumePolicy.DEFAULT_VOLUME)))
        send(state.volume)
        if (PlaybackControlPolicy.supportsYamahaTempoAndTranspose(currentTitle())) {
            send(state.speedFrame)
            send(state.transposeFrame)
        }
    }

    /** In BOTH mode the phone joins PhoneSyncPolicy's wait after the piano was told to play. */
    fun schedulePhoneSpeakerForHostStart() {
        phoneAudioPlayer.pause()
        phoneSongPlayer.pause()
        val request = phoneStartGeneration
        val wait = PhoneSyncPolicy.waitMillis(state.prefs.getInt(PhoneSyncPolicy.PREFERENCE_KEY, PhoneSyncPolicy.DEFAULT_COMPENSATION_MS))
        handler.postDelayed({
            if (request != phoneStartGeneration || !phonePlaybackAwaitingPianoStart) return@postDelayed
            phonePlaybackAwaitingPianoStart = false
            if (phoneAudioPlayer.isActive()) phoneAudioPlayer.resume() else phoneSongPlayer.resume()
            startPhoneAudioTicker()
        }, wait)
    }

    /** Brings the playing row onto the visible page of the list. */
    fun scrollSelectedTrackIntoView() {
        val position = rows.indexOfFirst { it.matches(state.playerType, state.playIndex) }
        if (position < 0) return
        SelectedTrackPager.pageStartForPlayback(position, trackList.firstVisiblePosition, trackList.childCount)
            ?.let { trackList.setSelection(it) }
    }

    /** Both phone players report the track's length in milliseconds once it is ready. */
    fun handlePhoneAudioPrepared(durationMs: Int) {
        if (durationMs > 0) phoneDurationSeconds = durationMs / 1000
        if (phonePlaybackUsesSpeaker) startPhoneAudioTicker()
        renderPlaybackProgress()
    }

    fun handlePhoneSpeakerFinished() {
        phoneSpeakerFinished = true
        advanceWhenPhoneRoutesDone()
    }

    fun handlePhoneAudioError(what: Int, extra: Int) {
        phoneSpeakerFinished = true
        phonePlaybackUsesSpeaker = false
        toast("Phone playback failed ($what/$extra)")
        if (!phonePlaybackUsesPiano || phonePianoStreamFinished) finishPhonePlayback()
    }

    // ---- phone tracks: on the piano (streamed), on the phone, or both ----

    /** Starts row index of the phone selection on the routes the output mode and the piano's reach allow. */
    private fun startPhoneTrack(index: Int) {
        val tracks = state.selectedTracks
        if (tracks.isEmpty()) {
            toast(getString(R.string.home_no_track_selected))
            return
        }
        val i = index.coerceIn(0, tracks.lastIndex)
        if (state.phoneLibraryPaths.isEmpty()) {
            state.phoneLibraryPaths = NetworkTrackCache.scanWithLocalLibrary(this).map { it.absolutePath }
        }
        val path = state.phoneLibraryPaths.getOrNull(tracks[i].first - 1)
        val inspection = path?.let { runCatching { PianoTrackInspector.inspectFile(it) }.getOrNull() }
        if (path == null || inspection == null) {
            toast("This track cannot be played by the phone or the piano")
            return
        }
        stopPhoneRoutes(sendStop = phonePlaybackUsesPiano && !phonePianoStreamFinished)
        state.playIndex = i
        playbackTitleGate.prepare()
        val isMidi = PhoneTrackPolicy.kind(path) == PhoneTrackKind.MIDI
        phoneSong = inspection.phoneMidi?.let { runCatching { MidiSongParser.parse(it) }.getOrNull() }
        phoneDurationSeconds = ((phoneSong?.durationMs ?: 0L) / 1000).toInt()
        phoneTrackPath = path
        val requested = phoneOutputMode()
        val bluetooth = connection.transportMode == OriginalConnection.TransportMode.BLUETOOTH && connection.isConnected
        val request = ++phoneStartGeneration
        // The peer gateway says whether the phone and the piano share a network; asked off the main thread.
        Thread {
            val samePublicIp = !bluetooth && PhoneOutputPolicy.sendsToPiano(state.playerType, requested) &&
                runCatching { PianoPeerLocalityClient().check(connection.mqtt.clientId, state.currentDevice).samePublicIp }.getOrDefault(false)
            handler.post {
                if (request != phoneStartGeneration || isFinishing) return@post
                val local = PhonePianoTransportPolicy.allowsLocalPiano(bluetooth, samePublicIp, connection.isConnected)
                var mode = requested
                if (PhoneOutputPolicy.sendsToPiano(state.playerType, mode) && !local) {
                    mode = PhonePianoTransportPolicy.outputForUnavailableLocal(mode)
                    toast(getString(R.string.phone_output_host_unavailable))
                }
                val pianoPrepared = Ref.BooleanRef().apply {
                    element = PhoneOutputPolicy.sendsToPiano(state.playerType, mode) && phoneMidiStream.prepare(path)
                }
                // A track the piano cannot take (audio) plays on the phone whatever the mode.
                val wantsPhone = PhoneOutputPolicy.usesPhoneSpeaker(state.playerType, mode) || !pianoPrepared.element
                PhoneSelectionStarter(pianoPrepared, this, wantsPhone, isMidi, path, inspection).invoke()
                if (!phonePlaybackUsesPiano && !phonePlaybackUsesSpeaker) return@post finishPhonePlayback()
                if (phonePlaybackUsesSpeaker && !isMidi) phoneSongPlayer.setPlaybackVolume(phoneGain())
                phoneAudioPlayer.playbackGain = phoneGain()
                if (phonePlaybackUsesSpeaker && !phonePlaybackAwaitingPianoStart) startPhoneAudioTicker()
                pendingScrollSelectedPosition = rows.indexOfFirst { it.matches(state.playerType, i) }
                selectedTrackAdapter.notifyDataSetChanged()
                scrollSelectedTrackIntoView()
                updateScoreOverlay()
            }
        }.start()
    }

    private fun togglePhonePlayback() {
        when (PlaybackControlPolicy.toggleAction(state.playing, state.paused)) {
            PlaybackControlPolicy.ToggleAction.START -> startPhoneTrack(state.playIndex.coerceAtLeast(0))
            PlaybackControlPolicy.ToggleAction.RESUME ->
                PhoneResumeAction(phonePlaybackUsesPiano && !phonePianoStreamFinished, this, playbackElapsedSeconds).invoke()
            PlaybackControlPolicy.ToggleAction.PAUSE -> {
                if (phonePlaybackUsesPiano && !phonePianoStreamFinished) {
                    phoneMidiStream.pause()
                    send(GqProtocol.pause)
                }
                phoneAudioPlayer.pause()
                phoneSongPlayer.pause()
                handler.removeCallbacks(phoneTicker)
                state.playing = false
                state.paused = true
                setPlaybackAnimation(false)
                updateTrackLabel()
            }
        }
    }

    /** Stops both routes; the piano is told to stop only while it still streams. */
    private fun stopPhoneRoutes(sendStop: Boolean) {
        phoneStartGeneration++
        handler.removeCallbacks(phoneTicker)
        if (sendStop) send(GqProtocol.stop)
        phoneMidiStream.stop()
        phoneAudioPlayer.stop()
        phoneSongPlayer.stop()
        phonePlaybackUsesPiano = false
        phonePianoStreamFinished = true
        phonePlaybackUsesSpeaker = false
        phoneSpeakerFinished = true
        phonePlaybackAwaitingPianoStart = false
    }

    private fun finishPhonePlayback() {
        stopPhoneRoutes(sendStop = phonePlaybackUsesPiano && !phonePianoStreamFinished)
        state.playing = false
        state.paused = false
        state.normalState = false
        playbackElapsedSeconds = 0
        setPlaybackAnimation(false)
        updateTrackLabel()
        renderPlaybackProgress()
    }

    /** Once every route that started is done, the next track by the loop mode plays. */
    private fun advanceWhenPhoneRoutesDone() {
        if (!phonePianoStreamFinished || !phoneSpeakerFinished || !state.playing || !SourcePolicy.isPhoneSource(state.playerType)) return
        val next = PlaybackLoopSelector.nextIndex(state.playIndex, state.selectedTracks.size, state.loopMode)
        if (next < 0) finishPhonePlayback() else startPhoneTrack(next)
    }

    /** Seeking restarts the phone player at the chosen second; the piano's stream cannot seek. */
    private fun seekPhone(seconds: Int) {
        val path = phoneTrackPath ?: return
        if (!SourcePolicy.isPhoneSource(state.playerType) || !phonePlaybackUsesSpeaker || !state.playing) return
        val started = if (PhoneTrackPolicy.kind(path) == PhoneTrackKind.MIDI) {
            phoneAudioPlayer.play(path, SeekPhonePreparedListener(this), SeekPhoneSpeakerFinishedListener(this), ::handlePhoneAudioError,
                startPositionMs = seconds * 1000)
        } else {
            phoneSongPlayer.play(path, SeekPhonePreparedListener(this), SeekPhoneSpeakerFinishedListener(this), ::handlePhoneAudioError,
                startPositionMs = seconds * 1000).also { phoneSongPlayer.setPlaybackVolume(phoneGain()) }
        }
        if (!started) return
        phoneSpeakerFinished = false
        playbackElapsedSeconds = seconds
        startPhoneAudioTicker()
    }

    private fun phonePlayerPositionMs(): Int =
        if (phoneAudioPlayer.isActive()) phoneAudioPlayer.currentPositionMs() else phoneSongPlayer.currentPositionMs()

    /** The phone's gain follows the playback volume setting (0..99). */
    private fun phoneGain(): Float =
        PlaybackVolumePolicy.normalize(state.prefs.getInt(PlaybackVolumePolicy.PREFERENCE_KEY, PlaybackVolumePolicy.DEFAULT_VOLUME)) / 99f

    private fun phoneOutputMode(): PhoneOutputMode =
        PhoneOutputPolicy.resolve(state.prefs.getString(PhoneOutputPolicy.PREFERENCE_KEY, null), false, false)

    /** The output button steps through piano, phone and both, and keeps the choice. */
    private fun cyclePhoneOutputMode() {
        val modes = PhoneOutputMode.entries
        val next = modes[(modes.indexOf(phoneOutputMode()) + 1) % modes.size]
        state.prefs.edit().putString(PhoneOutputPolicy.PREFERENCE_KEY, next.storedValue).apply()
        renderPhoneOutputMode()
    }

    private fun renderPhoneOutputMode() {
        findViewById<TextView>(R.id.phone_output_mode).setText(when (phoneOutputMode()) {
            PhoneOutputMode.PIANO -> R.string.phone_output_piano
            PhoneOutputMode.PHONE -> R.string.phone_output_phone
            PhoneOutputMode.BOTH -> R.string.phone_output_both
        })
    }

    // ---- voice search ----

    /** Listens once in the app's language; the best result becomes a transport action. */
    private fun startVoiceSearch() {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), VOICE_PERMISSION_REQUEST)
            return
        }
        val recognizer = voiceRecognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also { voiceRecognizer = it }
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { handleVoiceCommand(it) }
            }
            override fun onError(error: Int) = toast("Voice search failed ($error)")
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, AppLanguage.speechLanguageTag(state.prefs)))
    }

    private fun handleVoiceCommand(spoken: String) {
        when (val command = VoiceCommandParser.parse(spoken)) {
            VoiceCommand.Play -> if (!isPlaying()) togglePlayback()
            VoiceCommand.Pause -> if (isPlaying()) togglePlayback()
            VoiceCommand.Stop -> stopPlayback()
            VoiceCommand.Next -> stepTrack(forward = true)
            VoiceCommand.Previous -> stepTrack(forward = false)
            VoiceCommand.SourceTf -> selectSource("TF CARD")
            VoiceCommand.SourceUsb -> selectSource("USB stick")
            is VoiceCommand.TrackByNumber ->
                if (command.oneBasedIndex <= state.selectedTracks.size) startTrackAt(command.oneBasedIndex - 1) else toast("No track ${command.oneBasedIndex}")
            is VoiceCommand.TrackByName ->
                VoiceTrackMatcher.rank(state.selectedTracks, command.query).firstOrNull()?.let { startTrackAt(it.index) } ?: toast("No track matches \"${command.query}\"")
            VoiceCommand.Unknown -> toast("Not understood: $spoken")
        }
    }

    // ---- score overlay ----

    private fun bindScoreOverlay() {
        val host = findViewById<FrameLayout>(android.R.id.content)
        pianoScoreOverlay = layoutInflater.inflate(R.layout.view_piano_score_overlay, host, false)
        host.addView(pianoScoreOverlay)
        pianoScoreOverlay.findViewById<View>(R.id.piano_score_close).setOnClickListener { pianoScoreOverlay.visibility = View.GONE }
        pianoScoreOverlay.findViewById<View>(R.id.piano_score_email).setOnClickListener {
            val path = phoneTrackPath ?: return@setOnClickListener
            startActivity(Intent(this, PianoScoreStudioActivity::class.java)
                .putExtra(PianoScoreStudioActivity.EXTRA_MIDI_PATH, path)
                .putExtra(PianoScoreStudioActivity.EXTRA_TITLE, currentTitle()))
        }
        val scroll = pianoScoreOverlay.findViewById<android.widget.ScrollView>(R.id.piano_score_scroll)
        val page = pianoScoreOverlay.findViewById<PianoScoreView>(R.id.piano_score_page)
        page.onPlayheadSystemChanged = { system -> scroll.smoothScrollTo(0, page.scrollYForSystem(system)) }
    }

    /** Shows the score of the playing phone MIDI over the selected-track card. */
    private fun showScoreOverlay() {
        if (phoneSong == null) {
            toast(getString(R.string.piano_score_no_midi))
            return
        }
        pianoScoreOverlay.visibility = View.VISIBLE
        updateScoreOverlay()
        val host = findViewById<FrameLayout>(android.R.id.content)
        val card = findViewById<View>(R.id.selection_card)
        card.addOnLayoutChangeListener(PianoScoreOverlayLayoutListener(host, card, this))
        card.requestLayout()
    }

    private fun updateScoreOverlay() {
        if (pianoScoreOverlay.visibility != View.VISIBLE) return
        val song = phoneSong ?: return
        val score = PianoScoreBuilder.build(currentTitle(), song)
        pianoScoreOverlay.findViewById<PianoScoreView>(R.id.piano_score_page).setScore(score)
        pianoScoreOverlay.findViewById<TextView>(R.id.piano_score_message).text = score.title
        pianoScoreOverlay.findViewById<TextView>(R.id.piano_score_meta).text =
            getString(R.string.piano_score_meta, score.measures.size, score.notes.size)
    }

    // ---- social bar ----

    private val socialWatcher: (SocialMessage) -> Unit = { showSocialMessage(it) }
    private var sharedLobbyMessage: SocialMessage? = null
    private var sharedDirectMessage: SocialMessage? = null

    /** The latest lobby and direct messages run along the bar; tapping a shared track plays it. */
    private fun bindSocialBar() {
        app.social.messages().forEach { showSocialMessage(it) }
        app.social.addMessageWatcher(socialWatcher)
        findViewById<View>(R.id.social_info_marquee).setOnClickListener { sharedLobbyMessage?.let { playSharedTrack(it) } }
        findViewById<View>(R.id.social_direct_marquee).setOnClickListener { sharedDirectMessage?.let { playSharedTrack(it) } }
    }

    private fun showSocialMessage(message: SocialMessage) {
        val text = buildString {
            append(message.senderAlias).append(": ").append(message.text)
            if (message.isTrackShare) append(" · ").append(message.trackTitle)
        }
        findViewById<TextView>(if (message.isDirect) R.id.social_direct_marquee else R.id.social_info_marquee).apply {
            this.text = text
            isSelected = true
        }
        if (message.isDirect) sharedDirectMessage = message.takeIf { it.isTrackShare }
        else sharedLobbyMessage = message.takeIf { it.isTrackShare }
    }

    /** A shared TF or USB number plays on the piano (after the sync when its table is not cached); a shared phone track plays when the selection holds its title. */
    private fun playSharedTrack(message: SocialMessage) {
        val type = when (message.trackSource) { "PHONE" -> "Phone/Pad"; "USB" -> "USB stick"; else -> "TF CARD" }
        if (type != state.playerType) selectSource(type)
        if (type != state.playerType) return
        if (SourcePolicy.isPhoneSource(type)) {
            val index = state.selectedTracks.indexOfFirst { it.second == message.trackTitle }
            if (index >= 0) startPhoneTrack(index) else toast("\"${message.trackTitle}\" is not in the phone selection")
        } else {
            val play = { playReceiverTrack(message.trackNumber, state.selectedTracks.indexOfFirst { it.first == message.trackNumber }) }
            if (connection.isConnected && !libraryCached()) afterLibrarySync = play else play()
        }
    }

    // ---- start and returns ----

    /** Extras from the network library (showAllAfterNetwork, networkAddedCount) and from alarms (alarm_song). */
    private fun handleStartIntent(intent: Intent?) {
        intent ?: return
        if (intent.getBooleanExtra("showAllAfterNetwork", false)) {
            intent.removeExtra("showAllAfterNetwork")
            showAllSources = true
            renderSelectedTracks()
            val added = intent.getIntExtra("networkAddedCount", 0)
            intent.removeExtra("networkAddedCount")
            if (added > 0) toast("$added tracks added")
        }
        if (intent.hasExtra(AlarmWatcher.EXTRA_ALARM_SONG)) {
            val song = intent.getIntExtra(AlarmWatcher.EXTRA_ALARM_SONG, AlarmToneCodec.NO_SONG)
            intent.removeExtra(AlarmWatcher.EXTRA_ALARM_SONG)
            if (AlarmToneCodec.isTf(song)) playAlarmSong(song)
            else if (AlarmToneCodec.isLocal(song) || AlarmToneCodec.isNet(song)) playPhoneAlarmSong(song)
        }
    }

    /** A phone or network alarm plays the track of the phone selection that its number names. */
    private fun playPhoneAlarmSong(song: Int) {
        val trackNo = AlarmToneCodec.sourceNumber(song)
        if (state.playerType != "Phone/Pad") selectSource("Phone/Pad")
        state.playIndex = state.selectedPhoneTracks.indexOfFirst { it.first == trackNo }.takeIf { it >= 0 } ?: return
        updateTrackLabel()
        startTrackAt(state.playIndex)
    }

    /** A TF alarm plays its track number on the card. */
    private fun playAlarmSong(song: Int) {
        val trackNo = AlarmToneCodec.sourceNumber(song)
        if (trackNo <= 0) return
        if (state.playerType != "TF CARD") selectSource("TF CARD")
        playReceiverTrack(trackNo, state.selectedTracks.indexOfFirst { it.first == trackNo })
    }

    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setTitle(R.string.exit_app_title)
            .setMessage(R.string.exit_app_message)
            .setNegativeButton(R.string.exit_app_stay, null)
            .setPositiveButton(R.string.exit_app_confirm) { _, _ -> finish() }
            .show()
    }

    // ---- transport (TF card and USB stick; phone tracks belong to the phone playback) ----

    private fun isTf(): Boolean = state.playerType == "TF CARD"

    private fun isReceiverPlaying(): Boolean = when (state.playerType) {
        "TF CARD" -> state.playing
        "USB stick" -> state.pdPlaying
        else -> false
    }

    /** The receiver's track, or a phone track on either route. */
    private fun isPlaying(): Boolean = isReceiverPlaying() || SourcePolicy.isPhoneSource(state.playerType) && state.playing

    private fun isReceiverPaused(): Boolean = if (isTf()) state.paused else state.pdPaused

    private fun setReceiverPlayState(playing: Boolean, paused: Boolean) {
        if (isTf()) { state.playing = playing; state.paused = paused } else { state.pdPlaying = playing; state.pdPaused = paused }
    }

    private fun togglePlayback() {
        if (SourcePolicy.isPhoneSource(state.playerType)) return togglePhonePlayback()
        if (!SourcePolicy.requiresLibrarySync(state.playerType)) return
        if (!requirePiano()) return
        when (PlaybackControlPolicy.toggleAction(isReceiverPlaying(), isReceiverPaused())) {
            PlaybackControlPolicy.ToggleAction.START -> startTrackAt(state.playIndex.coerceAtLeast(0))
            PlaybackControlPolicy.ToggleAction.RESUME -> {
                if (isTf()) playback.play() else send(UsbNativePlayback.play())
                setReceiverPlayState(playing = true, paused = false)
                renderPlayback()
            }
            PlaybackControlPolicy.ToggleAction.PAUSE -> {
                if (isTf()) playback.pause() else send(UsbNativePlayback.pause())
                setReceiverPlayState(playing = false, paused = true)
                renderPlayback()
            }
        }
    }

    private fun stopPlayback() {
        if (SourcePolicy.isPhoneSource(state.playerType)) return finishPhonePlayback()
        if (!SourcePolicy.requiresLibrarySync(state.playerType)) return
        if (isTf()) playback.stop() else send(UsbNativePlayback.stop())
        setReceiverPlayState(playing = false, paused = false)
        state.normalState = false
        playbackElapsedSeconds = 0
        directTrackSelector.clear()
        renderPlayback()
    }

    /** Plays row index of the current source's selection: the TF playlist goes first, then the track. */
    private fun startTrackAt(index: Int) {
        if (SourcePolicy.isPhoneSource(state.playerType)) return startPhoneTrack(index)
        if (!SourcePolicy.requiresLibrarySync(state.playerType)) return
        val tracks = state.selectedTracks
        if (tracks.isEmpty()) {
            toast(getString(R.string.home_no_track_selected))
            return
        }
        if (!requirePiano()) return
        val i = index.coerceIn(0, tracks.lastIndex)
        if (isTf()) {
            playback.playlist.clear()
            playback.playlist.setMediaTotal(state.tfAllFiles)
            playback.playlist.addAll(tracks.map { it.first }.toIntArray())
            playback.sendPlaylist()
        }
        playReceiverTrack(tracks[i].first, i)
    }

    /** Selects and plays track trackNo on the receiver; index is its row in the selection, or -1. */
    private fun playReceiverTrack(trackNo: Int, index: Int) {
        if (!requirePiano()) return
        playbackTitleGate.prepare()
        if (isTf()) {
            TrackChangeSilencePolicy.silenceFrameBeforeSelection(true, connection.isConnected, state.playing)?.let { send(it) }
            sendPlaybackControlsForCurrentTrack()
            send(GqProtocol.selectTf(trackNo))
            playback.play()
        } else {
            sendSteps(UsbNativePlayback.selectAndPlay(trackNo))
        }
        trackStarted(trackNo, index)
    }

    /** Next and previous move through the selection; with none, the receiver steps through its media. */
    private fun stepTrack(forward: Boolean) {
        if (SourcePolicy.isPhoneSource(state.playerType)) {
            val count = state.selectedTracks.size
            if (count == 0) return
            val current = state.playIndex.coerceIn(0, count - 1)
            return startPhoneTrack(if (forward) PlaybackLoopSelector.nextIndex(state.playIndex, count, if (state.loopMode == 1) 1 else 0) else (current - 1 + count) % count)
        }
        if (!SourcePolicy.requiresLibrarySync(state.playerType)) return
        if (!requirePiano()) return
        val tracks = state.selectedTracks
        if (tracks.isEmpty()) {
            when {
                isTf() -> if (forward) playback.nextTf() else playback.previousTf()
                else -> send(if (forward) UsbNativePlayback.next(false, 0) else UsbNativePlayback.previous(false, 0))
            }
            setReceiverPlayState(playing = true, paused = false)
            trackTracker.reset()
            playbackElapsedSeconds = 0
            renderPlayback()
            return
        }
        val current = state.playIndex.coerceIn(0, tracks.lastIndex)
        val index = if (forward) {
            // A manual next shuffles in random mode and otherwise moves on, also in repeat-one mode.
            PlaybackLoopSelector.nextIndex(state.playIndex, tracks.size, if (state.loopMode == 1) 1 else 0)
        } else {
            (current - 1 + tracks.size) % tracks.size
        }
        val trackNo = tracks[index].first
        if (isTf()) {
            playReceiverTrack(trackNo, index)
        } else {
            playbackTitleGate.prepare()
            send(if (forward) UsbNativePlayback.next(true, trackNo) else UsbNativePlayback.previous(true, trackNo))
            trackStarted(trackNo, index)
        }
    }

    private fun trackStarted(trackNo: Int, index: Int) {
        receiverTrackNumber = trackNo
        state.playIndex = index
        if (index >= 0) selectionGuard.markPending(index, System.currentTimeMillis()) else selectionGuard.clear()
        trackTracker.reset()
        setReceiverPlayState(playing = true, paused = false)
        state.normalState = true
        playbackElapsedSeconds = 0
        playbackTitleGate.confirm()
        pendingScrollSelectedPosition = rows.indexOfFirst { it.matches(state.playerType, index) }
        renderPlayback()
    }

    private fun requirePiano(): Boolean {
        if (connection.isConnected) return true
        toast("The piano is offline")
        renderStatus()
        return false
    }

    private fun sendSteps(steps: List<UsbNativePlayback.Step>, then: (() -> Unit)? = null) {
        Thread {
            for (step in steps) {
                if (!connection.send(step.frame)) return@Thread
                if (step.pauseAfterMs > 0) Thread.sleep(step.pauseAfterMs)
            }
            then?.let { handler.post(it) }
        }.start()
    }

    private fun renderPlayback() {
        setPlaybackAnimation(isReceiverPlaying())
        updateTrackLabel()
        renderPlaybackProgress()
        selectedTrackAdapter.notifyDataSetChanged()
        scrollSelectedTrackIntoView()
    }

    /** Follows the receiver: play state, elapsed seconds, echoed settings and the track it moved to. */
    private fun onReceiverUpdate(update: OriginalFrameParser.Update) {
        if (isFinishing || !SourcePolicy.requiresLibrarySync(state.playerType) || state.librarySyncActive) return
        update.pianoVolume?.let {
            state.prefs.edit().putInt(PlaybackVolumePolicy.PREFERENCE_KEY, PlaybackVolumePolicy.fromProtocolVolume(it)).apply()
        }
        update.pianoTempo?.let {
            state.prefs.edit().putInt(PlaybackControlPolicy.TEMPO_PREFERENCE_KEY, PlaybackControlPolicy.tempoPositionFromReceiver(it)).apply()
        }
        update.pianoTranspose?.let {
            state.prefs.edit().putInt(PlaybackControlPolicy.TRANSPOSE_PREFERENCE_KEY, PlaybackControlPolicy.transposePositionFromReceiver(it)).apply()
        }
        update.musicVolume?.let { state.prefs.edit().putInt(PlaybackMusicVolumePolicy.PREFERENCE_KEY, it).apply() }
        val trackNo = update.playbackTrackNumber
        if (trackNo != null && trackNo > 0) {
            val index = ReceiverPlaybackPosition.resolveQueueIndex(state.playerType, state.selectedTracks, trackNo, update.selectedTrackIndex)
            // A status from before a local selection is dropped until the receiver reports the chosen row.
            if (index != null && !selectionGuard.accepts(index, System.currentTimeMillis())) return
            val changed = trackTracker.update(trackNo)
            receiverTrackNumber = trackNo
            if (index != null && index != state.playIndex) {
                state.playIndex = index
                pendingScrollSelectedPosition = rows.indexOfFirst { it.matches(state.playerType, index) }
            } else if (index == null && changed) {
                state.playIndex = -1
            }
        }
        when (update.playbackState) {
            1 -> setReceiverPlayState(playing = true, paused = false)
            2 -> setReceiverPlayState(playing = false, paused = true)
            3 -> { setReceiverPlayState(playing = false, paused = false); playbackElapsedSeconds = 0 }
        }
        update.elapsedSeconds?.let { playbackElapsedSeconds = it }
        if (trackNo != null || update.playbackState != null || update.elapsedSeconds != null) renderPlayback()
    }

    private fun currentTitle(): String =
        state.selectedTracks.getOrNull(state.playIndex)?.second
            ?.takeIf { SourcePolicy.requiresLibrarySync(state.playerType) || SourcePolicy.isPhoneSource(state.playerType) }
            ?: receiverTitle(receiverTrackNumber)

    /** The receiver's own name for trackNo, from the synced TF or USB table. */
    private fun receiverTitle(trackNo: Int): String = when (state.playerType) {
        "TF CARD" -> state.tfTrackNos.indexOf(trackNo).takeIf { it >= 0 }?.let { state.tfNames.getOrNull(it) }.orEmpty()
        "USB stick" -> state.usbNames.getOrNull(trackNo - 1).orEmpty()
        else -> ""
    }

    private fun currentDurationSeconds(): Int {
        if (SourcePolicy.isPhoneSource(state.playerType)) return phoneDurationSeconds
        val title = currentTitle()
        if (title.isBlank()) return 0
        val trackNo = state.selectedTracks.getOrNull(state.playIndex)?.first ?: receiverTrackNumber
        return durationStore.duration(state.currentDevice, state.playerType, trackNo, title)
    }

    private fun clock(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

    // ---- sources and library sync ----

    private fun selectSource(type: String) {
        if (!SourcePolicy.allowsSource(type, connection.transportMode)) return
        showAllSources = false
        var switching = false
        if (type != state.playerType) {
            val wasTfPlaying = state.playerType == "TF CARD" && state.playing
            val wasUsbPlaying = state.playerType == "USB stick" && state.pdPlaying
            state.playing = false; state.paused = false; state.pdPlaying = false; state.pdPaused = false
            state.playerType = type
            state.playIndex = -1
            receiverTrackNumber = 0
            trackTracker.reset()
            selectionGuard.clear()
            state.prefs.edit().putString("播放器类型", type).apply()
            if (connection.isConnected) {
                when (type) {
                    "TF CARD" -> send(GqProtocol.pdModeTf)
                    "USB stick" -> { switching = true; sendSteps(UsbNativePlayback.modeSwitch(midiPlaying = wasTfPlaying, usbPlaying = wasUsbPlaying)) { beginLibrarySync(force = false) } }
                    "Phone/Pad" -> send(GqProtocol.pdModePhone)
                }
            }
            loadCachedLibrary()
            renderPlayback()
        }
        renderSelectedTracks()
        if (!switching) beginLibrarySync(force = false)
    }

    /** Puts a cached TF table into the state, so titles and learned durations resolve before a sync. */
    private fun loadCachedLibrary() {
        if (!isTf() || state.tfNames.isNotEmpty()) return
        val cached = TrackLibrary(state.prefs).loadTf(state.currentDevice)
        if (cached.isEmpty()) return
        state.tfNames = cached.map { it.name }
        state.tfAttrs = cached.map { it.attribute }
        state.tfTrackNos = cached.map { it.trackNo }.toIntArray()
    }

    /** Syncs the TF or USB table when it is not cached yet, or always when forced. */
    private fun beginLibrarySync(force: Boolean) {
        val type = state.playerType
        if (!SourcePolicy.requiresLibrarySync(type) || librarySync != null || !connection.isConnected) return
        val tf = type == "TF CARD"
        if (libraryCached() && !force) return
        val sync = LibrarySyncCoordinator(this, connection, state)
        librarySync = sync
        sync.onCompleted = { _, message ->
            handler.post {
                sync.release()
                if (librarySync === sync) librarySync = null
                val next = afterLibrarySync.also { afterLibrarySync = null }
                if (message != LibrarySyncCoordinator.CANCELLED_MESSAGE) { toast(message); next?.invoke() }
                renderSelectedTracks()
                updateTrackLabel()
            }
        }
        sync.begin(tf)
    }

    private fun libraryCached(): Boolean = TrackLibrary(state.prefs).let {
        if (isTf()) it.loadTf(state.currentDevice).isNotEmpty() else it.loadUsb(state.currentDevice).isNotEmpty()
    }

    // ---- status ----

    private fun renderStatus() {
        if (!::appStatus.isInitialized) return
        val networkMode = connection.transportMode == OriginalConnection.TransportMode.NETWORK
        val appOnline = connection.mqtt.isConnected
        val health = ReceiverHealthPolicy.evaluate(connection.isConnected, null, System.currentTimeMillis())
        val pianoOnline = health == ReceiverHealth.HEALTHY
        val signal = NetworkSignalPolicy.resolve(networkMode, appOnline, pianoOnline, WifiSignalBars.current(this))
        networkIcon.setImageResource(WIFI_ICONS[signal.bars.coerceIn(0, 4)])
        networkIcon.imageTintList = ColorStateList.valueOf(getColor(when {
            signal.green -> R.color.modern_success
            signal.white -> R.color.modern_text
            else -> R.color.modern_offline
        }))
        networkIcon.contentDescription = signal.description
        appStatus.setText(when {
            !networkMode -> if (pianoOnline) R.string.status_bluetooth_piano_online else R.string.status_bluetooth_piano_offline
            !appOnline -> R.string.status_app_offline
            pianoOnline -> R.string.status_app_online_piano_online
            else -> R.string.status_app_online_piano_offline
        })
        appStatus.setTextColor(getColor(if (pianoOnline) R.color.modern_success else R.color.modern_warning))
        recordDisc.setPianoOnline(pianoOnline)
    }

    /** Tapping the status line of an offline piano offers to bring it back onto Wi-Fi. */
    private fun offerRecovery() {
        val networkMode = connection.transportMode == OriginalConnection.TransportMode.NETWORK
        val bluetooth = getSystemService(android.bluetooth.BluetoothManager::class.java)?.adapter
        val permitted = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ||
            checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val enabled = permitted && runCatching { bluetooth?.isEnabled == true }.getOrDefault(false)
        when (ReceiverRecoveryPolicy.resolve(networkMode, connection.isConnected, state.bleDeviceName, enabled, permitted)) {
            ReceiverRecoveryAvailability.ALREADY_ONLINE -> toast(getString(R.string.force_online_already))
            ReceiverRecoveryAvailability.WRONG_TRANSPORT -> toast(getString(R.string.force_online_network_only))
            ReceiverRecoveryAvailability.MISSING_BLUETOOTH_ADDRESS -> toast(getString(R.string.force_online_missing_bluetooth))
            ReceiverRecoveryAvailability.MISSING_BLUETOOTH_PERMISSION,
            ReceiverRecoveryAvailability.BLUETOOTH_DISABLED -> toast(getString(R.string.force_online_bluetooth_off))
            ReceiverRecoveryAvailability.READY -> AlertDialog.Builder(this)
                .setTitle(R.string.force_online_title)
                .setMessage(R.string.force_online_message)
                .setNegativeButton(R.string.exit_app_stay, null)
                .setPositiveButton(R.string.force_online_action) { _, _ -> startActivity(Intent(this, WifiSetupActivity::class.java)) }
                .show()
        }
    }

    // ---- the selected-track list ----

    fun renderSelectedTracks() {
        if (!::trackList.isInitialized) return
        selectedTrackRenderGeneration++
        selectedTrackRevealRunnable?.let { handler.removeCallbacks(it) }
        revealedSelectedTrackCount = 0
        val type = state.playerType
        val matches: (String) -> Boolean = { it.contains(searchQuery, ignoreCase = true) }
        val all = if (showAllSources) {
            SelectedTrackViewFactory.all(state.selectedTfTracks, state.selectedUsbTracks, state.selectedPhoneTracks)
        } else {
            SelectedTrackViewFactory.forSource(type, state.tracksForSource(type))
        }
        rows = when {
            searchQuery.isEmpty() -> all
            showAllSources -> all.filter { matches(it.title) }
            else -> SelectedTrackViewFactory.forSourceFiltered(type, state.tracksForSource(type)) { matches(it.second) }
        }
        trackCount.text = if (searchQuery.isEmpty()) getString(R.string.track_count, rows.size)
        else getString(R.string.track_count_filtered, rows.size, all.size)
        trackEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        trackList.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        trackEmpty.setText(if (all.isEmpty()) R.string.home_track_list_empty else R.string.home_track_list_no_match)
        pendingScrollSelectedPosition = rows.indexOfFirst { it.matches(type, state.playIndex) }
        SOURCE_TABS.forEach { (id, tabType) ->
            val active = if (showAllSources) tabType.isEmpty() else tabType == type
            findViewById<TextView>(id).setTextColor(getColor(if (active) R.color.modern_accent else R.color.modern_text_secondary))
        }
        selectedTrackAdapter.notifyDataSetChanged()
        if (rows.isNotEmpty()) {
            SelectedTrackRevealer(selectedTrackRenderGeneration, this, rows.size).also {
                selectedTrackRevealRunnable = it
                it.run()
            }
        }
    }

    private fun playRow(position: Int) {
        val row = rows.getOrNull(position) ?: return
        if (row.source != state.playerType) selectSource(row.source)
        startTrackAt(row.sourceIndex)
    }

    private fun showRowMenu(anchor: View, position: Int) {
        val row = rows.getOrNull(position) ?: return
        val menu = PopupMenu(ContextThemeWrapper(this, R.style.ThemeOverlay_VelriTra_PopupMenu), anchor)
        menu.menu.add(0, MENU_PLAY_NEXT, 0, "Play next")
        menu.menu.add(0, MENU_MOVE_DOWN, 1, "Move down")
        menu.menu.add(0, MENU_MOVE_TO_END, 2, "Move to end")
        menu.menu.add(0, MENU_REMOVE, 3, "Remove")
        menu.setOnMenuItemClickListener { item -> editRow(row, item.itemId); true }
        rowMenu = menu
        menu.show()
    }

    /** Applies a row-menu edit to the row's source selection and saves the selection. */
    private fun editRow(row: SelectedTrackView, action: Int) {
        val tracks = state.tracksForSource(row.source)
        val current = row.source == state.playerType
        val playIndex = if (current) state.playIndex else -1
        val result = when (action) {
            MENU_PLAY_NEXT -> SelectedTrackEditor.queueNext(tracks, playIndex, row.sourceIndex)
            MENU_MOVE_DOWN -> SelectedTrackEditor.moveBack(tracks, playIndex, row.sourceIndex)
            MENU_MOVE_TO_END -> SelectedTrackEditor.moveToEnd(tracks, playIndex, row.sourceIndex)
            MENU_REMOVE -> SelectedTrackEditor.delete(tracks, playIndex, row.sourceIndex)
            else -> null
        } ?: return
        if (current) {
            state.playIndex = result.playIndex
            if (result.stoppedPlayback && isReceiverPlaying()) stopPlayback()
        }
        state.saveSelectedTracks(row.source)
        renderSelectedTracks()
        updateTrackLabel()
    }

    private fun clearSelectedTracks() {
        val type = state.playerType
        if (state.tracksForSource(type).isEmpty()) return
        if (isReceiverPlaying()) stopPlayback()
        state.tracksForSource(type).clear()
        state.playIndex = -1
        state.saveSelectedTracks(type)
        renderSelectedTracks()
        updateTrackLabel()
    }

    private inner class SelectedTrackAdapter : BaseAdapter() {
        override fun getCount(): Int = revealedSelectedTrackCount.coerceAtMost(rows.size)
        override fun getItem(position: Int): SelectedTrackView = rows[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.item_selected_track_modern, parent, false)
            val row = rows[position]
            val current = row.matches(state.playerType, state.playIndex)
            view.findViewById<TextView>(R.id.selected_track_number).text = row.code(showAllSources)
            view.findViewById<TextView>(R.id.selected_track_title).text = row.title
            val seconds = durationStore.duration(state.currentDevice, row.source, row.trackNumber, row.title)
            view.findViewById<TextView>(R.id.selected_track_duration).text = if (seconds > 0) clock(seconds) else ""
            view.findViewById<TextView>(R.id.selected_track_state).text = when {
                current && isReceiverPlaying() -> "Playing"
                current -> "Current"
                else -> ""
            }
            view.setBackgroundColor(getColor(if (current) R.color.modern_surface_high else R.color.modern_surface))
            return view
        }
    }

    // ---- dialogs ----

    /** Volume, USB music volume, tempo and transpose, hands and loop mode, each sent as it changes. */
    private fun showPlaybackSettings() {
        val view = layoutInflater.inflate(R.layout.dialog_playback_settings, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val prefs = state.prefs
        val title = currentTitle()
        val yamaha = PlaybackControlPolicy.supportsYamahaTempoAndTranspose(title)
        val usb = state.playerType == "USB stick"

        val volumeLabel = view.findViewById<TextView>(R.id.dialog_volume_label)
        val volume = view.findViewById<SeekBar>(R.id.dialog_volume)
        fun applyVolume(value: Int) {
            val v = PlaybackVolumePolicy.normalize(value)
            volumeLabel.text = "Volume: $v"
            prefs.edit().putInt(PlaybackVolumePolicy.PREFERENCE_KEY, v).apply()
            state.volume = GqProtocol.volume(PlaybackVolumePolicy.protocolVolume(v))
            send(state.volume)
        }
        volume.progress = PlaybackVolumePolicy.normalize(prefs.getInt(PlaybackVolumePolicy.PREFERENCE_KEY, PlaybackVolumePolicy.DEFAULT_VOLUME))
        volumeLabel.text = "Volume: ${volume.progress}"
        volume.setOnSeekBarChangeListener(seekListener { applyVolume(it) })
        view.findViewById<View>(R.id.dialog_volume_minus).setOnClickListener { volume.progress = PlaybackVolumePolicy.step(volume.progress, -1) }
        view.findViewById<View>(R.id.dialog_volume_plus).setOnClickListener { volume.progress = PlaybackVolumePolicy.step(volume.progress, 1) }

        val musicLabel = view.findViewById<TextView>(R.id.dialog_music_volume_label)
        val music = view.findViewById<SeekBar>(R.id.dialog_music_volume)
        val musicNormalizer = PlaybackMusicVolumeNormalizer(PlaybackMusicVolumePolicy)
        musicLabel.visibility = if (usb) View.VISIBLE else View.GONE
        music.visibility = musicLabel.visibility
        music.progress = musicNormalizer(prefs.getInt(PlaybackMusicVolumePolicy.PREFERENCE_KEY, PlaybackMusicVolumePolicy.DEFAULT_VOLUME))
        musicLabel.text = "Music volume: ${music.progress}"
        music.setOnSeekBarChangeListener(seekListener { value ->
            val v = musicNormalizer(value)
            musicLabel.text = "Music volume: $v"
            prefs.edit().putInt(PlaybackMusicVolumePolicy.PREFERENCE_KEY, v).apply()
            send(GqProtocol.pdMusicVolume(v))
        })

        val tempoFormatter = TempoFormatter(PlaybackControlPolicy)
        val tempoNormalizer = TempoPositionNormalizer(PlaybackControlPolicy)
        val speedLabel = view.findViewById<TextView>(R.id.dialog_speed_label)
        val speed = view.findViewById<SeekBar>(R.id.dialog_speed)
        speed.progress = tempoNormalizer(prefs.getInt(PlaybackControlPolicy.TEMPO_PREFERENCE_KEY, PlaybackControlPolicy.TEMPO_DEFAULT_POSITION))
        speedLabel.text = "Tempo: ${tempoFormatter(speed.progress)}"
        speed.setOnSeekBarChangeListener(seekListener { value ->
            val position = tempoNormalizer(value)
            speedLabel.text = "Tempo: ${tempoFormatter(position)}"
            prefs.edit().putInt(PlaybackControlPolicy.TEMPO_PREFERENCE_KEY, position).apply()
            state.speedFrame = GqProtocol.speed(PlaybackControlPolicy.tempoCommandFromPosition(position))
            send(state.speedFrame)
        })

        val transposeFormatter = TransposeFormatter(PlaybackControlPolicy)
        val transposeNormalizer = TransposePositionNormalizer(PlaybackControlPolicy)
        val transposeLabel = view.findViewById<TextView>(R.id.dialog_transpose_label)
        val transpose = view.findViewById<SeekBar>(R.id.dialog_transpose)
        transpose.progress = transposeNormalizer(prefs.getInt(PlaybackControlPolicy.TRANSPOSE_PREFERENCE_KEY, PlaybackControlPolicy.TRANSPOSE_DEFAULT_POSITION))
        transposeLabel.text = "Transpose: ${transposeFormatter(transpose.progress)}"
        transpose.setOnSeekBarChangeListener(seekListener { value ->
            val position = transposeNormalizer(value)
            transposeLabel.text = "Transpose: ${transposeFormatter(position)}"
            prefs.edit().putInt(PlaybackControlPolicy.TRANSPOSE_PREFERENCE_KEY, position).apply()
            state.transposeFrame = GqProtocol.transpose(PlaybackControlPolicy.transposeCommandFromPosition(position))
            send(state.transposeFrame)
        })
        listOf(speedLabel, speed, transposeLabel, transpose).forEach { it.visibility = if (yamaha) View.VISIBLE else View.GONE }

        // TF and USB tracks are not read on the phone, so both hands are offered for Yamaha formats.
        view.findViewById<View>(R.id.dialog_hand_controls).visibility = if (yamaha) View.VISIBLE else View.GONE
        val hands = listOf(
            view.findViewById<CheckBox>(R.id.dialog_hand_left) to GqProtocol.channelLeft,
            view.findViewById<CheckBox>(R.id.dialog_hand_right) to GqProtocol.channelRight,
            view.findViewById<CheckBox>(R.id.dialog_hand_both) to GqProtocol.channelBoth,
        )
        hands.forEach { (box, frame) ->
            box.isChecked = frame.contentEquals(GqProtocol.channelBoth)
            box.setOnClickListener {
                hands.forEach { (other, _) -> other.isChecked = other === box }
                send(frame)
            }
        }

        val loop = view.findViewById<RadioGroup>(R.id.dialog_loop_group)
        loop.check(when (state.loopMode) { 1 -> R.id.dialog_loop_random; 2 -> R.id.dialog_loop_one; else -> R.id.dialog_loop_all })
        loop.setOnCheckedChangeListener { _, id ->
            state.loopMode = when (id) { R.id.dialog_loop_random -> 1; R.id.dialog_loop_one -> 2; else -> 0 }
            if (isTf()) when (state.loopMode) { 1 -> playback.shuffle(); 2 -> playback.oneLoop(); else -> playback.allLoop() }
        }

        // The phone's start delay behind the piano (BOTH output) belongs to phone tracks.
        view.findViewById<View>(R.id.dialog_phone_sync_row).visibility = if (SourcePolicy.isPhoneSource(state.playerType)) View.VISIBLE else View.GONE
        val syncFormatter = PhoneSyncFormatter(PhoneSyncPolicy)
        val syncMapper = PhoneSyncCompensationMapper(PhoneSyncPolicy)
        val syncLabel = view.findViewById<TextView>(R.id.dialog_phone_sync_label)
        val sync = view.findViewById<SeekBar>(R.id.dialog_phone_sync)
        sync.progress = PhoneSyncPolicy.compensationToPosition(prefs.getInt(PhoneSyncPolicy.PREFERENCE_KEY, PhoneSyncPolicy.DEFAULT_COMPENSATION_MS))
        syncLabel.text = "Phone sync: ${syncFormatter(syncMapper(sync.progress))}"
        sync.setOnSeekBarChangeListener(seekListener { value ->
            val compensation = syncMapper(value)
            syncLabel.text = "Phone sync: ${syncFormatter(compensation)}"
            prefs.edit().putInt(PhoneSyncPolicy.PREFERENCE_KEY, compensation).apply()
        })
        view.findViewById<View>(R.id.dialog_phone_sync_minus).setOnClickListener { sync.progress -= 1 }
        view.findViewById<View>(R.id.dialog_phone_sync_plus).setOnClickListener { sync.progress += 1 }
        view.findViewById<View>(R.id.dialog_done).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun seekListener(onStop: (Int) -> Unit = {}, onChange: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress)
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) = onStop(seekBar.progress)
    }

    /** The keypad sends each digit to the receiver as DirectTrackSelector says; the receiver selects the number. */
    private fun showDirectTrackEntry() {
        if (!SourcePolicy.requiresLibrarySync(state.playerType)) {
            toast(getString(R.string.direct_track_unavailable))
            return
        }
        val usb = state.playerType == "USB stick"
        val view = layoutInflater.inflate(R.layout.dialog_direct_track, null)
        val dialog = AlertDialog.Builder(this).setTitle(R.string.direct_track_title).setView(view).create()
        val display = view.findViewById<TextView>(R.id.direct_track_display)
        view.findViewById<TextView>(R.id.direct_track_source).text =
            getString(R.string.direct_track_source, getString(if (usb) R.string.source_usb_name else R.string.source_tf_name))
        directTrackSelector.clear()
        display.setText(R.string.direct_track_empty)
        DIGIT_IDS.forEachIndexed { digit, id ->
            view.findViewById<Button>(id).setOnClickListener {
                val total = if (usb) state.usbAllFiles else state.tfAllFiles
                val selection = directTrackSelector.pressDigit(digit, connection.isConnected, usb, total)
                selection.command?.let { send(it) }
                if (selection.resetPlaybackClock) {
                    playbackElapsedSeconds = 0
                    renderPlaybackProgress()
                }
                display.text = selection.display.ifEmpty { getString(R.string.direct_track_empty) }
            }
        }
        view.findViewById<View>(R.id.direct_done).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    internal companion object {
        const val MENU_PLAY_NEXT = 1
        const val MENU_MOVE_DOWN = 2
        const val MENU_MOVE_TO_END = 3
        const val MENU_REMOVE = 4
        const val VOICE_PERMISSION_REQUEST = 21
        private val WIFI_ICONS = intArrayOf(
            R.drawable.ic_wifi_signal_0, R.drawable.ic_wifi_signal_1, R.drawable.ic_wifi_signal_2,
            R.drawable.ic_wifi_signal_3, R.drawable.ic_wifi_signal_4,
        )
        /** Tab ids and their player types; "" is the All tab. */
        private val SOURCE_TABS = listOf(
            R.id.source_tf to "TF CARD", R.id.source_usb to "USB stick", R.id.source_phone to "Phone/Pad", R.id.source_all to "",
        )
        private val DIGIT_IDS = intArrayOf(
            R.id.direct_digit_0, R.id.direct_digit_1, R.id.direct_digit_2, R.id.direct_digit_3, R.id.direct_digit_4,
            R.id.direct_digit_5, R.id.direct_digit_6, R.id.direct_digit_7, R.id.direct_digit_8, R.id.direct_digit_9,
        )
    }
}
