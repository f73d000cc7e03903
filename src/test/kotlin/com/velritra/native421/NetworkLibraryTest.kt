/*
 * Runs NetworkLibraryActivity under Robolectric against the catalog and track files served through
 * StandIns: picks downloaded back into MainActivity, a track saved to the phone library,
 * cloud-queue requests, the download quota and failed loads. library starts StandIns, opens the
 * screen, optionally as a cloud-queue request, and waits until the list holds every StandInFiles
 * track. reset clears the prefs and phone selection before each test and stop disconnects and
 * closes afterwards. Rows are found by the adapter item equal to a title, and pick clicks that
 * position.
 */
package com.velritra.native421

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/** The network library against the stand-in catalog and track files. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class NetworkLibraryTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication
    private var standIns: StandIns? = null

    /** E4AState is one per JVM, so each test starts from cleared prefs and no phone selection. */
    @Before
    fun reset() {
        app.state.prefs.edit().clear().commit()
        // The selection is cleared in place because the screens read the same list.
        app.state.selectedPhoneTracks.clear()
    }

    @After
    fun stop() {
        app.connection.disconnect()
        standIns?.close()
    }

    private fun library(cloudRequest: Boolean = false): NetworkLibraryActivity {
        // Each call starts its own StandIns with this id; tests that skip library have no catalog
        // to reach.
        standIns = StandIns.start("PAD000000000001")
        val intent = Intent(app, NetworkLibraryActivity::class.java).putExtra("cloudQueueRequest", cloudRequest)
        val screen = Robolectric.buildActivity(NetworkLibraryActivity::class.java, intent).setup().get()
        // The screen is ready only once every catalog track is listed.
        awaitTrue { screen.list().adapter.count == StandInFiles.tracks.size }
        return screen
    }

    private fun NetworkLibraryActivity.list() = findViewById<ListView>(R.id.network_list)
    private fun NetworkLibraryActivity.button(id: Int) = findViewById<Button>(id)
    /**
     * The first position whose adapter item equals the title; throws if none does.
     */
    private fun NetworkLibraryActivity.row(title: String) = (0 until list().adapter.count).first { list().adapter.getItem(it) == title }
    private fun NetworkLibraryActivity.pick(title: String) = list().performItemClick(null, row(title), 0L)

    /**
     * Gathers every TextView's text depth-first in child order, flattening nested groups.
     */
    private fun ViewGroup.texts(): List<String> = (0 until childCount).flatMap {
        when (val v = getChildAt(it)) { is ViewGroup -> v.texts(); is TextView -> listOf(v.text.toString()); else -> emptyList() }
    }

    @Test
    fun picksAreDownloadedAndReachTheMainScreensList() {
        val screen = library()
        screen.pick("Bach Little Prelude")
        screen.pick("Summer Pop Tune")
        // Two picks against a limit of ten, shown while no piano is saved.
        assertEquals("Add selected (2/10)", screen.button(R.id.network_confirm).text.toString())
        screen.button(R.id.network_confirm).performClick()
        awaitTrue { screen.isFinishing }

        val back = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        // The count of downloads travels back to MainActivity in the intent.
        assertEquals(2, back.getIntExtra("networkAddedCount", 0))
        assertEquals(listOf("Bach Little Prelude", "Summer Pop Tune"), app.state.selectedPhoneTracks.map { it.second })
        // Phone track numbers are one-based indexes into phoneLibraryPaths; the saved file holds
        // the catalog track's bytes.
        val first = File(app.state.phoneLibraryPaths[app.state.selectedPhoneTracks[0].first - 1])
        assertArrayEquals(StandInFiles.tracks[1].bytes, first.readBytes())

        // Registration is set so MainActivity stays open and turns the intent's count into its
        // toast.
        app.state.prefs.edit().putBoolean("APP注册完成", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        assertEquals("2 tracks added", ShadowToast.getTextOfLatestToast())
        assertEquals(2, main.findViewById<ListView>(R.id.selected_track_list).adapter.count)
    }

    @Test
    fun aLongPressedTrackIsSavedToThePhoneLibrary() {
        val screen = library()
        // Long-presses the row with no view, passing only its position.
        screen.list().onItemLongClickListener.onItemLongClick(screen.list(), null, screen.row("Late Night Blues"), 0L)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Saved to the phone library as late night blues_5003.mid" }
        val saved = File(PhoneLibraryScanner.root(), "late night blues_5003.mid")
        assertArrayEquals(StandInFiles.tracks[3].bytes, saved.readBytes())
    }

    @Test
    fun aCloudRequestShowsInTheQueueScreen() {
        val screen = library(cloudRequest = true)
        // In cloud-request mode the download button is hidden.
        assertEquals(View.GONE, screen.button(R.id.network_confirm).visibility)
        screen.pick("Chopin Nocturne in Miniature")
        screen.button(R.id.network_cloud_request).performClick()
        awaitTrue { screen.isFinishing }
        assertEquals("Added 1 track(s) to the cloud queue", ShadowToast.getTextOfLatestToast())

        val queue = Robolectric.buildActivity(CloudPlaybackActivity::class.java).setup().get()
        val list = queue.findViewById<ListView>(R.id.cloud_queue_list)
        awaitTrue { list.childCount == 1 }
        // The queue's first row is numbered "1. " before the title.
        assertEquals("1. Chopin Nocturne in Miniature", (list.getChildAt(0) as ViewGroup).texts()[0])
    }

    @Test
    fun cloudRequestsThatAllFailLeaveTheDownloadButtonUsable() {
        val screen = library()
        screen.pick("Bach Little Prelude")
        // Closing StandIns before the request makes every request fail, and the download button
        // must stay enabled.
        standIns!!.close()
        standIns = null
        screen.button(R.id.network_cloud_request).performClick()
        val status = screen.findViewById<TextView>(R.id.network_status)
        awaitTrue { status.text.startsWith("Could not add tracks to the cloud queue: ") }
        assertTrue(screen.button(R.id.network_confirm).isEnabled)
    }

    @Test
    fun theQuotaStopsTheEleventhPickWithoutAPianoAndNotWithOneSaved() {
        // Seven earlier downloads leave three of ten, so the fourth pick is refused.
        NetSelectionQuota.recordDownloads(app, (1..7).map { "earlier $it.mid" })
        val screen = library()
        val titles = listOf("Bach Little Prelude", "Chopin Nocturne in Miniature", "Late Night Blues", "Summer Pop Tune")
        titles.forEach { screen.pick(it) }
        assertEquals("Add selected (3/10)", screen.button(R.id.network_confirm).text.toString())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The message gets the limit 10, the seven already used and the three left.
        assertEquals(screen.getString(R.string.net_quota_message, 10, 7, 3), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Accepting the dialog opens DeviceManagementActivity.
        assertEquals(DeviceManagementActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // With a network piano saved the limit no longer applies: the fourth pick is accepted and
        // the label drops "/10".
        DeviceProfileStore(app.state.prefs).saveNetwork(DeviceProfile(DeviceProfileStore.NETWORK, "Piano", "A1B2C3D4E5F6", "1A2B3C4D"))
        screen.pick(titles[3])
        assertEquals("Add selected (4)", screen.button(R.id.network_confirm).text.toString())
    }

    @Test
    fun theCatalogHostDownShowsInTheStatus() {
        // No StandIns was started, so the catalog load fails and the download button stays
        // disabled.
        val screen = Robolectric.buildActivity(NetworkLibraryActivity::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.network_status)
        awaitTrue { status.text.startsWith("Could not load the cloud library: ") }
        assertFalse(screen.button(R.id.network_confirm).isEnabled)
    }

    @Test
    fun aTrackFileThatIsNotMidiIsLeftOut() {
        val screen = library()
        // The first track's file is replaced with HTML, so only the other pick is added and the
        // quota counts just one download.
        standIns!!.cloud.libraryOverrides[StandInFiles.tracks[0].path] = "<html>moved</html>".toByteArray()
        screen.pick("Chopin Nocturne in Miniature")
        screen.pick("Bach Little Prelude")
        screen.button(R.id.network_confirm).performClick()
        awaitTrue { screen.isFinishing }
        assertEquals(1, shadowOf(screen).nextStartedActivity.getIntExtra("networkAddedCount", 0))
        assertEquals(listOf("Bach Little Prelude"), app.state.selectedPhoneTracks.map { it.second })
        assertEquals(1, NetSelectionQuota.downloadedCount(app))
    }
}
