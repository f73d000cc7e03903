package com.velritra.native421

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.media.AudioTrack
import android.os.Bundle
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.StandInFiles
import stubs.StandIns

/** Phone tracks from MainActivity: on the stand-in piano (streamed), on the phone's AudioTrack, or both. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class PhonePlaybackTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication
    private var standIns: StandIns? = null
    private var screen: org.robolectric.android.controller.ActivityController<MainActivity>? = null
    private val pcm = ByteArrayOutputStream()
    /** Bytes by AudioTrack, so that a track of an earlier test still finishing its last block can be told apart. */
    private val pcmByTrack = HashMap<AudioTrack, Int>()
    private val pcmListener = ShadowAudioTrack.OnAudioDataWrittenListener { track: AudioTrack, data: ByteArray, _ ->
        synchronized(pcm) { pcm.write(data); pcmByTrack[track] = (pcmByTrack[track] ?: 0) + data.size }
    }

    @Before
    fun reset() {
        app.state.prefs.edit().clear().putBoolean("APP注册完成", true).commit()
        app.state.selectedPhoneTracks.clear()
        app.state.phoneLibraryPaths = emptyList()
        app.state.playing = false
        app.state.paused = false
        app.state.playIndex = -1
        app.state.playerType = "Phone/Pad"
        NetworkTrackCache.directory(app).listFiles()?.forEach { it.delete() }
        ShadowAudioTrack.addAudioDataListener(pcmListener)
    }

    @After
    fun stop() {
        // The screen stops its phone playback, so no late callback of this test reaches the next.
        screen?.pause()?.stop()?.destroy()
        ShadowAudioTrack.removeAudioDataListener(pcmListener)
        app.connection.disconnect()
        standIns?.close()
    }

    private val piano get() = standIns!!.piano!!

    private fun connectPiano() {
        standIns = app.connectStandInPiano()
    }

    /** Library files in the app's track cache (listed by name), selected in that order; then the main screen. */
    private fun screen(mode: PhoneOutputMode, vararg files: Pair<String, ByteArray>): MainActivity {
        app.state.prefs.edit().putString(PhoneOutputPolicy.PREFERENCE_KEY, mode.storedValue).commit()
        files.forEachIndexed { i, (name, bytes) ->
            File(NetworkTrackCache.directory(app), name).writeBytes(bytes)
            app.state.selectedPhoneTracks += (i + 1) to name.substringBeforeLast('.')
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get()
    }

    private fun MainActivity.click(id: Int) = findViewById<android.view.View>(id).performClick()
    private fun MainActivity.label() = findViewById<TextView>(R.id.current_track).text.toString()

    private fun written(): ByteArray = synchronized(pcm) { pcm.toByteArray() }

    private fun loudest(bytes: ByteArray): Int =
        (0 until bytes.size / 2).maxOfOrNull { Math.abs((bytes[2 * it].toInt() and 0xff) or (bytes[2 * it + 1].toInt() shl 8)) } ?: 0

    private val SECOND = 44_100 * 4
    private val prelude = "a Bach Little Prelude.mid" to StandInFiles.midi(62, 65, 69, 74)
    private val nocturne = "b Chopin Nocturne.mid" to StandInFiles.midi(60, 64, 67)

    /** 80 notes of 6 ticks (31 ms) each: some 2.5 s, and more than one 512-byte stream chunk. */
    private val run = "a Quick Run.mid" to ByteArrayOutputStream().run {
        write(byteArrayOf(0, 0xFF.toByte(), 0x51, 3, 0x07, 0xA1.toByte(), 0x20))
        for (i in 0 until 80) write(byteArrayOf(0, 0x90.toByte(), (48 + i % 36).toByte(), 80, 6, 0x80.toByte(), (48 + i % 36).toByte(), 0))
        write(byteArrayOf(0, 0xFF.toByte(), 0x2F, 0))
        val track = toByteArray()
        java.nio.ByteBuffer.allocate(22 + track.size).put("MThd".toByteArray()).putInt(6).putShort(0).putShort(1).putShort(96)
            .put("MTrk".toByteArray()).putInt(track.size).put(track).array()
    }

    @Test
    fun pianoModeStreamsTheMidiAsThePianoPromptsAndMovesOnAtItsFinish() {
        connectPiano()
        val activity = screen(PhoneOutputMode.PIANO, run, nocturne)
        activity.click(R.id.play)
        awaitTrue { piano.playing && piano.streamChunks > 1 }
        assertEquals("Now playing: a Quick Run", activity.label())
        assertTrue(activity.phonePlaybackUsesPiano)
        assertFalse(activity.phonePlaybackUsesSpeaker)
        // MIDI→FIL is on by default: the stream opens with the FIL packet (0x43) and its header.
        assertEquals(0x43, piano.framesReceived.first { it.size > 4 && it[3].toInt() in listOf(0x43, 0x49, 0x4A) }[3].toInt())
        assertTrue(String(piano.streamedBytes.toByteArray(), Charsets.ISO_8859_1).contains("COM-ESEQ"))

        // The end marker goes out near the song's end; the piano's 02 finish moves on to the next track.
        awaitTrue(15_000) { piano.streamFinished }
        awaitTrue { app.state.playIndex == 1 && activity.label() == "Now playing: b Chopin Nocturne" }
        awaitTrue { piano.playing && !piano.streamFinished }
        assertEquals(0, written().size)
    }

    @Test
    fun phoneModeWritesSoundWithTheSynthesizedPianoAndWithASoundFont() {
        val activity = screen(PhoneOutputMode.PHONE, prelude)
        activity.click(R.id.play)
        // Checked as the route starts: the two-second track can end within one later looper step.
        awaitTrue { activity.phonePlaybackUsesSpeaker }
        assertFalse(activity.phonePlaybackUsesPiano)
        // The first second of the track (44.1 kHz, 16-bit stereo).
        awaitTrue { written().size >= SECOND }
        val synthesized = written().copyOf(SECOND)
        assertTrue(loudest(synthesized) > 300)

        val soundFont = File(app.filesDir, "stand-in piano.sf2").apply { writeBytes(StandInFiles.soundFont) }
        SoundFontBank.trust(app, soundFont, "Stand-in")
        app.getSharedPreferences("velritra", 0).edit().putString(SoundFontBank.PREFERENCE_KEY, soundFont.absolutePath).commit()
        activity.click(R.id.stop)
        Thread.sleep(300)   // the stopped render thread's last block
        synchronized(pcm) { pcm.reset() }
        activity.click(R.id.play)
        awaitTrue { written().size >= SECOND }
        val sampled = written().copyOf(SECOND)
        assertTrue(loudest(sampled) > 300)
        assertNotEquals(synthesized.toList(), sampled.toList())
    }

    @Test
    fun bothModeStartsThePhoneTheSyncDelayAfterThePiano() {
        connectPiano()
        val activity = screen(PhoneOutputMode.BOTH, prelude)
        activity.click(R.id.playback_settings_button)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<SeekBar>(R.id.dialog_phone_sync).progress = 1
        dialog.findViewById<android.view.View>(R.id.dialog_phone_sync_minus).performClick()
        assertEquals(-250, app.state.prefs.getInt(PhoneSyncPolicy.PREFERENCE_KEY, 0))   // a 290 ms wait
        val earlier = synchronized(pcm) { pcmByTrack.keys.toSet() }
        fun phoneBytes() = synchronized(pcm) { pcmByTrack.filterKeys { it !in earlier }.values.sum() }
        activity.click(R.id.play)
        // One main-thread task at a time, each at its time on the fake clock (the phone's PCM also moves that clock
        // as it plays, so whole idle steps would run far past the wait): when the piano route started, then the phone.
        val looper = shadowOf(android.os.Looper.getMainLooper())
        var pianoAt = -1L
        val end = System.currentTimeMillis() + 10_000
        while (phoneBytes() == 0 && System.currentTimeMillis() < end) {
            if (!looper.isIdle || looper.nextScheduledTaskTime.toMillis() > 0) looper.runOneTask()
            if (pianoAt < 0 && activity.phonePlaybackUsesPiano) pianoAt = SystemClock.uptimeMillis()
            Thread.sleep(10)
        }
        val phoneAt = SystemClock.uptimeMillis()
        assertTrue("piano at $pianoAt, phone at $phoneAt", pianoAt >= 0 && phoneAt - pianoAt >= 280)
        assertTrue(piano.playing && piano.streamChunks == 1)
    }

    @Test
    fun phoneTracksAddedInTheTrackListStartPlaying() {
        val activity = screen(PhoneOutputMode.PHONE)
        listOf(prelude, nocturne).forEach { (name, bytes) -> File(NetworkTrackCache.directory(app), name).writeBytes(bytes) }
        activity.click(R.id.library)
        screen!!.pause()
        val list = Robolectric.buildActivity(TrackListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val rows = list.findViewById<ListView>(R.id.list)
        listOf(prelude, nocturne).forEach { (name, _) -> rows.performItemClick(null, list.visibleItems.indexOfFirst { it.name == name }, 0L) }
        list.findViewById<android.view.View>(R.id.confirm_selection).performClick()
        screen!!.resume()
        awaitTrue { activity.label() == "Now playing: b Chopin Nocturne" && activity.phonePlaybackUsesSpeaker }
    }

    @Test
    fun theOutputButtonShowsTheModeSavedInSettings() {
        val activity = screen(PhoneOutputMode.PHONE)
        screen!!.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Spinner>(R.id.phone_output_mode).setSelection(PhoneOutputMode.BOTH.ordinal)
        settings.findViewById<android.view.View>(R.id.save).performClick()
        screen!!.resume()
        assertEquals(activity.getString(R.string.phone_output_both), activity.findViewById<TextView>(R.id.phone_output_mode).text.toString())
    }

    @Test
    fun spokenNextAndASpokenTitlePlayThoseTracks() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val activity = screen(PhoneOutputMode.PHONE, prelude, nocturne)
        fun say(text: String) {
            activity.click(R.id.voice_search)
            val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        }
        say("next")
        awaitTrue { app.state.playIndex == 1 && activity.label() == "Now playing: b Chopin Nocturne" }
        say("play Bach little prelude")
        awaitTrue { app.state.playIndex == 0 && activity.label() == "Now playing: a Bach Little Prelude" }
        say("hum")
        assertEquals("Not understood: hum", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theScoreOverlayShowsTheMeasuresOfThePlayingMidi() {
        val activity = screen(PhoneOutputMode.PHONE, prelude)
        activity.click(R.id.source_score)
        assertEquals(activity.getString(R.string.piano_score_no_midi), ShadowToast.getTextOfLatestToast())
        activity.click(R.id.play)
        awaitTrue { activity.phonePlaybackUsesSpeaker }
        activity.click(R.id.source_score)
        val overlay = activity.pianoScoreOverlay
        assertTrue(overlay.isShown)
        // Four quarter notes in the default 4/4: one measure.
        assertEquals("1 measures · 4 notes", overlay.findViewById<TextView>(R.id.piano_score_meta).text.toString())
        overlay.findViewById<android.view.View>(R.id.piano_score_email).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(PianoScoreStudioActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra(PianoScoreStudioActivity.EXTRA_MIDI_PATH)!!.endsWith(prelude.first))
    }

    @Test
    fun theScorePageDrawsOneLedgerLineForTheSpaceBelowItAndTiesOnTheirSides() {
        // B3 in the treble staff sits in the space below middle C's ledger line: tied on from beat 0 to beat 2.
        val notes = listOf(PianoScoreNote(59, 0.0, 2.0, true, tieStart = true), PianoScoreNote(59, 2.0, 2.0, true, tieEnd = true))
        val page = PianoScoreView(app).apply { setScore(PianoScore("Tie", notes, listOf(PianoScoreMeasure(1, 0.0, 4.0, 4, 4, notes)))) }
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        page.layout(0, 0, 1080, 400)
        val ledgerX = mutableListOf<Float>()
        val ties = mutableListOf<RectF>()
        val half = 8 * app.resources.displayMetrics.density
        page.draw(object : Canvas() {
            override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
                if (startY == stopY && Math.abs(stopX - startX - 2 * half) < 0.01f) ledgerX += startX + half
            }
            override fun drawPath(path: Path, paint: Paint) { ties += RectF().also { path.computeBounds(it, true) } }
        })
        assertEquals(2, ledgerX.size)
        // The start's arc leaves its head to the right, the end's arrives from the left.
        assertTrue(ties[0].left > ledgerX[0] && ties[1].right < ledgerX[1])
    }

    @Test
    fun soundFontZonesUseTheirOwnCoarseOffsetsAndALowShelfCutSettlesAtItsGain() {
        // Sample end 70000 and loop end 69992: the end moves back one 32768-frame unit (12), the loop end two (50).
        val zone = SoundFontBank.parse(StandInFiles.soundFont(70_000, 12 to -1, 50 to -2), "zone.sf2").regions.single()
        assertEquals(70_000 - 32_768 to 69_992 - 65_536, zone.endFrame to zone.loopEnd)
        // A 6 dB cut halves a steady signal (10^(-6/20)).
        val shelf = Biquad.lowShelf(44_100, 95.0, -6.0)
        assertEquals(0.501f, (1..44_100).map { shelf.process(1f) }.last(), 0.005f)
    }

    @Test
    fun anM4aSongIsAudio() {
        // An MP4 file opens with its first box's four-byte size, 00 00 00 20, then "ftyp".
        assertEquals(PianoTrackInspector.Format.AUDIO, PianoTrackInspector.detect(GqProtocol.hex("00000020") + "ftypM4A ".toByteArray(), "song.m4a"))
    }

    @Test
    fun tracksThePianoCannotTakeGoToThePhoneOrAreRefused() {
        connectPiano()
        val song = "c Song.mp3" to ByteArray(4096).also { "ID3".toByteArray().copyInto(it) }
        val activity = screen(PhoneOutputMode.PIANO, song, "d Broken.mid" to "not a midi file".toByteArray())
        val path = File(NetworkTrackCache.directory(app), song.first).absolutePath
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(3000, 0))
        activity.click(R.id.play)
        // The audio file plays on the phone; when it ends the next track, not MIDI at all, is refused.
        awaitTrue { ShadowToast.showedToast(activity.getString(R.string.phone_song_phone_only)) }
        awaitTrue { ShadowToast.showedToast("This track cannot be played by the phone or the piano") }
        assertFalse(app.state.playing)
        assertEquals(0, piano.streamChunks)
    }

    @Test
    fun aTrackSharedInTheLobbyShowsInTheSocialBarAndPlaysOnATap() {
        connectPiano()
        val activity = screen(PhoneOutputMode.PHONE)
        awaitTrue { app.social.shareTrack("TF", 2, "Evening Waltz") }
        val lobby = activity.findViewById<TextView>(R.id.social_info_marquee)
        awaitTrue { lobby.text.endsWith("Evening Waltz") }
        lobby.performClick()
        // The TF source is synced from the piano first, and the track is selected after the sync (its stop) is done.
        awaitTrue(20_000) { piano.playing && piano.currentTrack == 2 }
        assertEquals("TF CARD", app.state.playerType)
        val frames = piano.framesReceived.map { it[3].toInt() and 0xff }
        assertTrue(frames.indexOf(0x59) in 0 until frames.lastIndexOf(0xCD))
    }
}
