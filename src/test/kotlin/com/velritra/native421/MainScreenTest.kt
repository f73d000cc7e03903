/*
 * Runs MainActivity and its dialogs under Robolectric, mostly against the StandInPiano reached
 * through app.connectStandInPiano, and checks the piano's reported state alongside the screen's
 * labels. Since the application state outlives each test, resetState clears the preferences, the
 * three selections, the TF names and the playback fields first, and stop disconnects and closes
 * the helpers afterwards. Most playback tests begin with tfScreen, which registers, connects,
 * seeds the TF selection, opens the screen, switches to the TF source and waits for the library
 * sync to end. Checks on the piano or the labels go through awaitTrue, since their updates arrive
 * after the click returns.
 */
package com.velritra.native421

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StandInPiano
import stubs.StandIns

/** MainActivity as the launcher, driving the stand-in piano (TF: Morning Etude, Evening Waltz). */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication
    /**
     * Null until connectPiano runs; stop closes it only then.
     */
    private var standIns: StandIns? = null

    /** E4AState is one per JVM, so each test starts from an empty selection and cleared prefs. */
    @Before
    fun resetState() {
        app.state.prefs.edit().clear().commit()
        // Cleared in place, since the screens read these same collections.
        listOf(app.state.selectedTfTracks, app.state.selectedUsbTracks, app.state.selectedPhoneTracks).forEach { it.clear() }
        app.state.tfNames = emptyList()
        app.state.playing = false
        app.state.paused = false
        // -1 marks that no row is playing.
        app.state.playIndex = -1
        // Back to Phone/Pad, so a test wanting the TF card must set or click that source itself.
        app.state.playerType = "Phone/Pad"
    }

    @After
    fun stop() {
        app.connection.disconnect()
        standIns?.close()
    }

    /**
     * Throws if no piano was connected; only used after tfScreen.
     */
    private val piano get() = standIns!!.piano!!

    /**
     * Without this flag MainActivity opens LoginActivity and finishes, as
     * anUnregisteredStartLandsOnLogin shows.
     */
    private fun register() = app.state.prefs.edit().putBoolean("APP注册完成", true).commit()

    /** Starts the stand-in piano, saves it as the default and restarts the app so that it connects. */
    private fun connectPiano(tracks: List<StandInPiano.Track>? = null) {
        // Null tracks leave the track list to connectStandInPiano.
        standIns = app.connectStandInPiano(tracks)
    }

    /** The main screen on the TF card, synced from the piano, with both TF files selected. */
    private fun tfScreen(tracks: List<StandInPiano.Track>? = null,
                         selection: List<Pair<Int, String>> = listOf(1 to "Morning Etude", 2 to "Evening Waltz")): MainActivity {
        register()
        connectPiano(tracks)
        // Pairs of track number and title, added before the activity is built so it starts with
        // them.
        app.state.selectedTfTracks += selection
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.source_tf).performClick()
        // The sync is over only when the flag has cleared and the TF names are filled.
        awaitTrue { !app.state.librarySyncActive && app.state.tfNames.isNotEmpty() }
        return activity
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theTurntableDiscDrawsItsSecondFrameLikeItsFirst() {
        // Laid out at 200 by 200 so that draw has a size to paint.
        val disc = TurntableDiscView(app).apply { layout(0, 0, 200, 200) }
        fun frame() = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also { disc.draw(Canvas(it)) }
        // sameAs compares pixels, so a second draw must paint exactly what the first painted.
        assertTrue(frame().sameAs(frame()))
    }

    private fun MainActivity.label() = findViewById<TextView>(R.id.current_track).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    @Test
    fun aRegisteredStartShowsTheMainScreen() {
        register()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        assertTrue(activity.findViewById<android.view.View>(R.id.selected_track_empty).isShown)
        assertEquals(activity.getString(R.string.home_no_track_selected), activity.label())
    }

    @Test
    fun anUnregisteredStartLandsOnLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An unregistered start launches LoginActivity and finishes the main screen.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tfPlayPauseNextAndPreviousDriveThePiano() {
        val activity = tfScreen()
        activity.click(R.id.play)
        awaitTrue { piano.playing && piano.currentTrack == 1 }
        assertEquals("Now playing: Morning Etude", activity.label())
        // The play button's description turns to Pause while playing.
        assertEquals("Pause", activity.findViewById<ImageButton>(R.id.play).contentDescription)
        // The piano's 0x77 frame gave the track's length; the receiver's clock runs against it.
        awaitTrue { activity.findViewById<TextView>(R.id.play_time).text.endsWith("/ 1:35") }

        activity.click(R.id.play)
        // The second click pauses, and the piano reports playState 3.
        awaitTrue { piano.playState == 3 }
        awaitTrue { activity.findViewById<ImageButton>(R.id.play).contentDescription == "Play" }

        activity.click(R.id.next)
        awaitTrue { piano.playing && piano.currentTrack == 2 }
        awaitTrue { activity.label() == "Now playing: Evening Waltz" }

        activity.click(R.id.previous)
        awaitTrue { piano.currentTrack == 1 && activity.label() == "Now playing: Morning Etude" }
    }

    @Test
    fun theSettingsVolumeReachesThePiano() {
        val activity = tfScreen()
        activity.click(R.id.playback_settings_button)
        val dialog = ShadowDialog.getLatestDialog()
        // Progress 69 reaches the piano as volume 70, one above the slider, and the plus button
        // then gives 71.
        dialog.findViewById<SeekBar>(R.id.dialog_volume).progress = 69
        awaitTrue { piano.volume == 70 }
        dialog.findViewById<android.view.View>(R.id.dialog_volume_plus).performClick()
        awaitTrue { piano.volume == 71 }
    }

    @Test
    fun aDirectNumberSelectsThatTrackAndOneBeyondTheTotalIsDropped() {
        val activity = tfScreen()
        activity.click(R.id.direct_track_button)
        val dialog = ShadowDialog.getLatestDialog()
        val display = dialog.findViewById<TextView>(R.id.direct_track_display)
        // Digit 3 is beyond the two tracks, so it is dropped and the display stays empty; digit 2
        // is accepted and played.
        dialog.findViewById<android.view.View>(R.id.direct_digit_3).performClick()
        assertEquals(activity.getString(R.string.direct_track_empty), display.text.toString())
        dialog.findViewById<android.view.View>(R.id.direct_digit_2).performClick()
        assertEquals("2", display.text.toString())
        awaitTrue { piano.playing && piano.currentTrack == 2 }
        awaitTrue { activity.label() == "Now playing: Evening Waltz" }
    }

    @Test
    fun aRemovedRowLeavesTheListAndTheSavedSelection() {
        val activity = tfScreen()
        val list = activity.findViewById<android.widget.ListView>(R.id.selected_track_list)
        assertEquals(2, list.adapter.count)
        // Long-presses row 0, passing the list itself when no child is laid out.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0) ?: list, 0, 0L)
        // Removes the pressed row through the row menu's remove item.
        activity.rowMenu!!.menu.performIdentifierAction(MainActivity.MENU_REMOVE, 0)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(2 to "Evening Waltz"), app.state.selectedTfTracks.toList())
        assertEquals(1, list.adapter.count)
        assertEquals("Evening Waltz", (list.adapter.getItem(0) as SelectedTrackView).title)
        // The cached count follows the removal as well.
        assertEquals(1, app.state.cachedSelectedCount(isTf = true))
    }

    @Test
    fun anOfflinePianoTakesNoPlayAndAnEmptyListSaysSo() {
        register()
        // The TF source is set without connecting a piano, so the piano is offline.
        app.state.playerType = "TF CARD"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val empty = activity.findViewById<TextView>(R.id.selected_track_empty)
        assertTrue(empty.isShown)
        assertEquals(activity.getString(R.string.home_track_list_empty), empty.text.toString())

        app.state.selectedTfTracks += 1 to "Morning Etude"
        activity.click(R.id.source_tf)
        // Play is refused: a toast, playing stays false, and the status does not claim the piano
        // online.
        activity.click(R.id.play)
        assertEquals("The piano is offline", ShadowToast.getTextOfLatestToast())
        assertFalse(app.state.playing)
        assertFalse(activity.findViewById<TextView>(R.id.app_status).text.toString().endsWith("piano online"))
    }

    @Test
    fun theTitleFollowsThePianosRowAndMovesOnByTheLoopMode() {
        val card = listOf(StandInPiano.Track("Prelude", 6), StandInPiano.Track("Gavotte", 3), StandInPiano.Track("Minuet", 4))
        // Only tracks 2 and 3 of the three on the card are selected.
        val activity = tfScreen(card, listOf(2 to "Gavotte", 3 to "Minuet"))
        val list = activity.findViewById<android.widget.ListView>(R.id.selected_track_list)
        list.performItemClick(list, 0, 0L)
        // Tapping row 0 plays track 2, which the piano reports as playlistRow 1.
        awaitTrue { piano.playing && piano.currentTrack == 2 && piano.playlistRow == 1 }
        Thread.sleep(1500)   // status frames arrive every second
        awaitTrue { activity.label() == "Now playing: Gavotte" }
        // Waits up to five seconds for the piano to go on to track 3 by itself; the title and
        // playIndex 1 must follow.
        awaitTrue(5_000) { piano.currentTrack == 3 }
        awaitTrue { activity.label() == "Now playing: Minuet" && app.state.playIndex == 1 }

        activity.click(R.id.playback_settings_button)
        ShadowDialog.getLatestDialog().findViewById<android.widget.RadioGroup>(R.id.dialog_loop_group).check(R.id.dialog_loop_one)
        // Checking loop-one reaches the piano as loopMode 0xF0.
        awaitTrue { piano.loopMode == 0xF0 }
        Thread.sleep(5000)   // past the end of Minuet
        // Past the end of Minuet the piano is still playing track 3 and the title has not moved
        // on.
        awaitTrue { piano.playing && piano.currentTrack == 3 && activity.label() == "Now playing: Minuet" }
    }

    @Test
    fun aSearchThatMatchesNothingShowsItsMessageInTheListsPlace() {
        register()
        app.state.playerType = "TF CARD"
        app.state.selectedTfTracks += 1 to "Morning Etude"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // "zzz" matches no selected title.
        activity.findViewById<android.widget.EditText>(R.id.selected_track_search).setText("zzz")
        // Runs the list update the text change posted.
        ShadowLooper.idleMainLooper()
        val empty = activity.findViewById<TextView>(R.id.selected_track_empty)
        assertEquals(activity.getString(R.string.home_track_list_no_match), empty.text.toString())
        assertTrue(empty.isShown && !activity.findViewById<android.view.View>(R.id.selected_track_list).isShown)
    }

    @Test
    fun theUsbLibrarySyncFollowsTheSwitchToUsb() {
        register()
        connectPiano()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.source_usb)
        // Waits for a frame whose byte at index 3 is 0x5B.
        awaitTrue { piano.framesReceived.any { it[3] == 0x5B.toByte() } }
        val frames = piano.framesReceived.map { it[3].toInt() and 0xff }
        // Bytes read as unsigned: a 0xF6 frame must come before the first 0x5B frame.
        assertTrue(frames.indexOf(0xF6) in 0 until frames.indexOf(0x5B))
        awaitTrue { app.state.usbNames == listOf("Rainy Day", "Little March") }
    }
}
