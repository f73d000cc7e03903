/*
 * Drives TrackListActivity under Robolectric through each of its library sources: TF and USB
 * tables synced from a connected piano, a network catalog whose picks are downloaded into a cache,
 * and MIDI files under the phone library folder. Before each test, resetState sets the prefs, the
 * three selection lists, the phone paths and the player type to a known start. After each test,
 * stop disconnects and closes any StandIns that were started. The helpers click views, tap list
 * rows by name, press chips and drive the latest AlertDialog. Each helper idles the main looper,
 * so posted UI work runs before the assertions read it. Work that finishes off the main thread is
 * waited for with awaitTrue.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StandInFiles
import stubs.StandIns

/** The track list as the main screen opens it, with the stand-in piano (TF and USB tables) and catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class TrackListTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication
    private var standIns: StandIns? = null

    @Before
    fun resetState() {
        app.state.prefs.edit().clear().commit()
        listOf(app.state.selectedTfTracks, app.state.selectedUsbTracks, app.state.selectedPhoneTracks).forEach { it.clear() }
        app.state.phoneLibraryPaths = emptyList()
        app.state.playerType = "Phone/Pad"
    }

    @After
    fun stop() {
        // standIns stays null in tests that never start one, hence the ?. call.
        app.connection.disconnect()
        standIns?.close()
    }

    private fun connectPiano() {
        standIns = app.connectStandInPiano()
    }

    /**
     * setup() takes the activity through create, start and resume, and idling afterwards runs
     * whatever it posted during startup before the test reads visibleItems.
     */
    private fun open(): TrackListActivity = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()
        .also { ShadowLooper.idleMainLooper() }

    private fun TrackListActivity.click(id: Int) = findViewById<View>(id).performClick().also { ShadowLooper.idleMainLooper() }
    private fun TrackListActivity.names() = visibleItems.map { it.name }
    /**
     * The assertion fails the test at once when no row has that name, instead of passing -1 on to
     * performItemClick.
     */
    private fun TrackListActivity.row(name: String) = visibleItems.indexOfFirst { it.name == name }.also { assertTrue(it >= 0) }
    /**
     * Passes no view and id 0, so this reaches the activity's OnItemClickListener with only the
     * row position to go by.
     */
    private fun TrackListActivity.tap(name: String) = findViewById<ListView>(R.id.list).performItemClick(null, row(name), 0L)
    /**
     * A chip row is a HorizontalScrollView whose single child holds TextView chips; first throws
     * NoSuchElementException when no chip has exactly this label.
     */
    private fun TrackListActivity.chip(rowId: Int, label: String) =
        (findViewById<HorizontalScrollView>(rowId).getChildAt(0) as ViewGroup).let { chips ->
            (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == label }.performClick()
            ShadowLooper.idleMainLooper()
        }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun pickItem(index: Int) = shadowOf(dialog()).clickOnItem(index).also { ShadowLooper.idleMainLooper() }
    /**
     * Takes the latest dialog's custom view to be the EditText itself, types the name and confirms
     * with the positive button.
     */
    private fun answer(name: String) {
        (shadowOf(dialog()).view as EditText).setText(name)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The sync button first asks for confirmation; the wait ends only when the sync flag is down
     * and the list is not empty.
     */
    private fun TrackListActivity.syncFromPiano() {
        click(R.id.sync_catalog)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitTrue { !app.state.librarySyncActive && visibleItems.isNotEmpty() }
    }

    @Test
    fun tfAndUsbTablesSyncedFromThePianoAreListedSearchedAndAConfirmedPickReachesThePlaylist() {
        connectPiano()
        // Set before open(), so the activity starts on the TF table.
        app.state.playerType = "TF CARD"
        val tf = open()
        tf.syncFromPiano()
        assertEquals(listOf("Morning Etude", "Evening Waltz"), tf.names())
        // The query is lowercase but still matches "Evening Waltz", so the search ignores case.
        tf.findViewById<EditText>(R.id.search).setText("waltz")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Evening Waltz"), tf.names())

        tf.tap("Evening Waltz")
        tf.click(R.id.confirm_selection)
        val (trackNo, title) = app.state.selectedTfTracks.single()
        assertEquals("Evening Waltz", title)
        // The pick reaches the piano after the confirm returns, so this waits until its TF
        // playlist begins 2, 1 and then the chosen track number.
        awaitTrue { standIns!!.piano!!.tfPlaylist.take(3) == listOf(2, 1, trackNo) }
        // Confirming starts MainActivity and finishes the list screen.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(tf.isFinishing)

        // A second activity is opened after the first has finished, and the USB source button
        // switches it before it syncs.
        val usb = open()
        usb.click(R.id.library_source_usb)
        usb.syncFromPiano()
        assertEquals(listOf("Rainy Day", "Little March"), usb.names())
    }

    @Test
    fun aNetworkPickIsDownloadedIntoTheCacheAndAdded() {
        // connectPiano is not called here, so the network source is exercised without a piano
        // connection.
        standIns = StandIns.start("PAD000000000001")
        val activity = open()
        activity.click(R.id.library_source_network)
        // Before any genre chip is pressed, the network source lists one row for each StandInFiles
        // track.
        awaitTrue { activity.visibleItems.size == StandInFiles.tracks.size }
        activity.chip(R.id.library_genre_row, "Classical")
        assertEquals(listOf("Bach Little Prelude", "Chopin Nocturne in Miniature"), activity.names())

        activity.tap("Bach Little Prelude")
        activity.click(R.id.confirm_selection)
        awaitTrue { app.state.selectedPhoneTracks.isNotEmpty() }
        val (number, title) = app.state.selectedPhoneTracks.single()
        assertEquals("Bach Little Prelude", title)
        // The download is kept in the network cache under the file name that the catalog gives for
        // the track.
        val file = File(NetworkTrackCache.directory(app), "prelude_2105.mid")
        // phoneLibraryPaths is indexed by the 1-based selection number, hence number - 1.
        assertEquals(file.absolutePath, app.state.phoneLibraryPaths[number - 1])
        assertTrue(file.readBytes().contentEquals(StandInFiles.tracks[1].bytes))
        // The count of network tracks added travels to MainActivity as an Intent extra; 0 is only
        // the fallback for a missing extra.
        assertEquals(1, shadowOf(app).nextStartedActivity.getIntExtra("networkAddedCount", 0))
    }

    @Test
    fun aPhoneFileMovedIntoANewDirectoryKeepsItsSelection() {
        File(PhoneLibraryScanner.libraryRoot(), "流行").mkdirs()
        File(PhoneLibraryScanner.libraryRoot(), "流行/Alpha.mid").writeBytes(StandInFiles.tracks[0].bytes)
        val beta = File(PhoneLibraryScanner.root(), "Beta.mid").apply { writeBytes(StandInFiles.tracks[1].bytes) }
        // Beta is preselected as number 2 before the activity opens, and selected must show that
        // same number once the files are listed.
        app.state.selectedPhoneTracks += 2 to "Beta"
        val activity = open()
        assertEquals(listOf("Alpha.mid", "Beta.mid"), activity.names())
        assertEquals(setOf(2), activity.selected)

        val list = activity.findViewById<ListView>(R.id.list)
        // The long-press listener is called directly; it opens a list dialog with one entry per
        // directory and one more after them.
        list.onItemLongClickListener.onItemLongClick(list, list, activity.row("Beta.mid"), 0L)
        // The entry just past the existing directories leads to the name prompt, which answer
        // fills in with a new folder name.
        pickItem(PhoneLibraryScanner.directories().size)
        answer("Moved")

        val moved = File(PhoneLibraryScanner.libraryRoot(), "Moved/Beta.mid")
        // The file is moved, not copied: the new path exists and the old file is gone.
        assertTrue(moved.isFile && !beta.exists())
        val (number, title) = app.state.selectedPhoneTracks.single()
        // The pick keeps its title and now points at the new path, so a move rewrites
        // phoneLibraryPaths instead of dropping the selection.
        assertEquals(moved.absolutePath, app.state.phoneLibraryPaths[number - 1])
        assertEquals("Beta", title)
        assertEquals(setOf(number), activity.selected)
    }

    @Test
    fun aSyncCancelledWhileWaitingForThePianoSendsItNothingOnceItIsReached() {
        // The coordinator is built without the activity, and begin(true) runs while no piano is
        // connected, so cancel() comes while it is still waiting.
        val sync = LibrarySyncCoordinator(app, app.connection, app.state)
        val ends = ArrayList<String>()
        sync.onCompleted = { _, message -> ends += message }
        sync.begin(true)
        sync.cancel()

        standIns = StandIns.start("PAD000000000001", "A1B2C3D4E5F6", "1A2B3C4D")
        app.connection.connectNetwork("A1B2C3D4E5F6", "Piano", "1A2B3C4D", false)
        awaitTrue { app.connection.isConnected }
        // A frame that is never sent cannot be awaited, so a fixed second after connecting gives
        // an ignored cancel time to show up as a TF sync frame.
        Thread.sleep(1_000)

        assertTrue(standIns!!.piano!!.framesReceived.none { it.contentEquals(GqProtocol.syncTf) })
        // onCompleted must fire exactly once, and only with the cancelled message.
        assertEquals(listOf(LibrarySyncCoordinator.CANCELLED_MESSAGE), ends)
        sync.release()
    }

    @Test
    fun anOfflineSyncAndAPickPastTheQuotaAreRefused() {
        app.state.playerType = "TF CARD"
        val activity = open()
        // With no piano connected, the sync button only shows a toast and never raises the sync
        // flag.
        activity.click(R.id.sync_catalog)
        assertEquals(activity.getString(R.string.library_force_sync_offline), ShadowToast.getTextOfLatestToast())
        assertFalse(app.state.librarySyncActive)

        // Ten downloads used up a guest's quota; the catalog comes from the last load's cache.
        File(app.filesDir, "network-catalog.json").writeText(StandInFiles.catalogJson())
        app.state.prefs.edit().putInt("NET累计下载数", 10).commit()
        activity.click(R.id.library_source_network)
        // With the quota used up, tapping a network track opens the quota dialog and leaves the
        // selection empty.
        activity.tap("Summer Pop Tune")
        assertEquals(activity.getString(R.string.net_quota_title), shadowOf(dialog()).title)
        assertTrue(activity.selected.isEmpty())
    }

    @Test
    fun aFolderThatExistsOrIsNotEmptyIsRefused() {
        File(PhoneLibraryScanner.libraryRoot(), "古典").mkdirs()
        File(PhoneLibraryScanner.libraryRoot(), "古典/Gamma.mid").writeBytes(StandInFiles.tracks[0].bytes)
        val activity = open()
        activity.click(R.id.library_directory_manage)
        // Entry 0 of the manage menu prompts for a new folder name; a name that already exists is
        // refused with a toast.
        pickItem(0)
        answer("流行")
        assertEquals(activity.getString(R.string.library_directory_exists), ShadowToast.getTextOfLatestToast())

        // Pressing the 古典 chip makes it the current directory, which is the one that manage entry
        // 2 then acts on.
        activity.chip(R.id.library_directory_row, "古典")
        assertEquals(listOf("Gamma.mid"), activity.names())
        activity.click(R.id.library_directory_manage)
        pickItem(2)
        // The folder still holds Gamma.mid, so entry 2 is refused with the not-empty toast and the
        // file stays where it was.
        assertEquals(activity.getString(R.string.library_directory_not_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(File(PhoneLibraryScanner.libraryRoot(), "古典/Gamma.mid").isFile)
    }
}
