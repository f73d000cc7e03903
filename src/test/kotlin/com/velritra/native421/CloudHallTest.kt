/*
 * Exercises three screens against the cloud queue API and the MQTT broker started by StandIns: the
 * hall's now-playing line, its download and upload checks, the queue screen's row actions, and the
 * social screen's chat and alias. Helpers post API calls as other users to set up server state,
 * collect texts from view trees and send real touch events to list rows. Each test then polls with
 * awaitTrue until the screen or the StandIns' cloud reflects the action.
 */
package com.velritra.native421

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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

/** The cloud hall, the cloud queue screen and the social screen against the cloud stand-in and the broker. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class CloudHallTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication
    /**
     * Null when a test never starts the StandIns, as the offline test does; stop() closes them
     * only if set, and cloud throws if read before they start.
     */
    private var standIns: StandIns? = null
    private val cloud get() = standIns!!.cloud

    /** The app's preferences as its screens read them (E4AState keeps the first test's instance). */
    private val prefs = app.getSharedPreferences("velritra", android.content.Context.MODE_PRIVATE)

    @After
    fun stop() {
        app.connection.disconnect()
        standIns?.close()
    }

    private fun startStandIns() {
        standIns = StandIns.start("PAD000000000001")
    }

    /** A call to the cloud API as some user, the way any phone makes it. */
    private fun post(endpoint: String, body: JSONObject): JSONObject {
        // Each call opens a fresh HttpURLConnection. The body is written before inputStream is
        // read, and an error status makes inputStream throw instead of returning JSON.
        val c = URL("https://www.cloudkeys.example/cloud-queue/api$endpoint").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.readBytes().decodeToString())
    }

    /**
     * The alias Other is what the hall later shows after "requested by".
     */
    private fun request(userId: String, track: StandInFiles.Entry): String = post("/request", JSONObject()
        .put("userId", userId).put("alias", "Other").put("trackId", track.id).put("title", track.title)
        .put("fileName", track.fileName).put("path", track.path)).getString("requestId")

    /** Starts the stand-ins with another user's request for [track] made the hall's current item by that user. */
    private fun playedByAnother(track: StandInFiles.Entry): String {
        startStandIns()
        val id = request("PADOTHER00001", track)
        // The play action by the same user makes that request the current item before any screen
        // opens.
        post("/action", JSONObject().put("actorId", "PADOTHER00001").put("action", "play").put("requestId", id))
        return id
    }

    /**
     * Walks depth first in child order, so index 0 of a row's texts is its first TextView.
     */
    private fun ViewGroup.texts(): List<String> = (0 until childCount).flatMap {
        when (val v = getChildAt(it)) { is ViewGroup -> v.texts(); is TextView -> listOf(v.text.toString()); else -> emptyList() }
    }

    /**
     * performClick runs the click listener directly, without any touch.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** A finger's tap on a row of the list, as the touch reaches the row and its views. */
    private fun tap(list: ListView, position: Int) {
        // ListView children are only the laid-out rows, so the row is found by position minus
        // firstVisiblePosition; with the first row visible, position 1 is child 1.
        val row = list.getChildAt(position - list.firstVisiblePosition)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        // A down and an up 20 ms later at the row's centre make the list treat it as a tap. That
        // tap sets the checked position the screen's buttons act on.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0))
        // The list posts its item click to the looper, so the check is awaited.
        awaitTrue { list.checkedItemPosition == position }
    }

    @Test
    fun aRequestQueuedByAnotherUserPlaysOnThePhoneAndAdvances() {
        val track = StandInFiles.tracks[0]
        val id = playedByAnother(track)

        val hall = Robolectric.buildActivity(CloudMusicHallActivity::class.java).setup().get()
        val nowPlaying = hall.findViewById<TextView>(R.id.hall_now_playing)
        awaitTrue { nowPlaying.text.toString() == "Now playing: ${track.title} · requested by Other" }
        // The hall downloads the request for the phone's player; at its end the queue moves on.
        val cached = File(hall.cacheDir, "hall-playback/${id}_${track.fileName}")
        awaitTrue { cached.isFile }
        assertArrayEquals(track.bytes, cached.readBytes())
        // The longer 20 s wait covers playback to its end, after which the cloud's current item is
        // cleared.
        awaitTrue(20_000) { cloud.current == null }
        awaitTrue { nowPlaying.text.toString() == hall.getString(R.string.cloud_hall_now_playing_idle) }
    }

    @Test
    fun aDownloadThatEndsAfterTheHallIsLeftDoesNotPlay() {
        val track = StandInFiles.tracks[0]
        val id = playedByAnother(track)
        val hall = Robolectric.buildActivity(CloudMusicHallActivity::class.java).setup()
        val nowPlaying = hall.get().findViewById<TextView>(R.id.hall_now_playing)
        // Task by task until the poll's result starts the download, then the screen is left while it runs.
        val looper = shadowOf(Looper.getMainLooper())
        // Runs one main-looper task at a time, sleeping 10 ms when idle so background results can
        // post. It stops as soon as the now-playing line appears, after at most 1000 steps.
        run steps@{ repeat(1000) { if (nowPlaying.text.startsWith("Now playing: ")) return@steps else if (looper.isIdle) Thread.sleep(10) else looper.runOneTask() } }
        // Pausing here leaves the screen while the download is still running.
        hall.pause()
        val cached = File(hall.get().cacheDir, "hall-playback/${id}_${track.fileName}")
        awaitTrue { cached.isFile }
        // The sleep and idle give any callback from the finished download time to run before the
        // check.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // No audio focus request is taken to mean the player was never started.
        assertNull(shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest)
    }

    @Test
    fun anUploadThatIsNotMidiOrTooLargeIsRefusedAndAMidiFileJoinsTheQueue() {
        startStandIns()
        val hall = Robolectric.buildActivity(CloudMusicHallActivity::class.java).setup().get()
        // Clicks upload, takes the intent started for a result and answers it with a file written
        // to the cache, as a document picker would.
        fun pick(name: String, bytes: ByteArray) {
            hall.click(R.id.hall_upload)
            val picker = shadowOf(hall).nextStartedActivityForResult.intent
            val file = File(hall.cacheDir, name).apply { writeBytes(bytes) }
            shadowOf(hall).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick("notes.txt", "not a MIDI file at all".toByteArray())
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Upload failed: Only standard MIDI files (.mid) are supported" }
        // 2 shl 20 is 2,097,152 zero bytes, so with the MIDI data in front the file passes 2 MB.
        pick("long.mid", StandInFiles.midi(60) + ByteArray(2 shl 20))
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Upload failed: MIDI file is larger than 2 MB" }
        // Neither refused file reached the cloud.
        assertEquals(0, cloud.uploads.size)

        val mine = StandInFiles.midi(60, 62, 64)
        pick("mine.mid", mine)
        awaitTrue { ShadowToast.getTextOfLatestToast() == hall.getString(R.string.cloud_hall_upload_done) }
        // single fails unless exactly one item was queued.
        val item = cloud.queue.single()
        assertEquals(app.social.appId, item.userId)
        assertArrayEquals(mine, cloud.uploads[item.requestId])
    }

    @Test
    fun firstDeleteAndPlayActOnTheCheckedRow() {
        startStandIns()
        val me = app.social.appId
        // Three requests are made under this phone's own id, queued in order ids[0], ids[1],
        // ids[2].
        val ids = StandInFiles.tracks.take(3).map { request(me, it) }
        val screen = Robolectric.buildActivity(CloudPlaybackActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.cloud_queue_list)
        // At least two rows must be laid out for tap(list, 1) to find a child.
        awaitTrue { list.adapter.count == 3 && list.childCount >= 2 }

        tap(list, 1)
        screen.click(R.id.cloud_queue_first)
        // Moving row 1 to the front turns [0, 1, 2] into [1, 0, 2].
        awaitTrue { cloud.queue.map { it.requestId } == listOf(ids[1], ids[0], ids[2]) }
        awaitTrue { (list.getChildAt(0) as ViewGroup).texts()[0] == "1. ${StandInFiles.tracks[1].title}" }

        tap(list, 1)
        // Row 1 is now ids[0], so deleting it leaves [1, 2].
        screen.click(R.id.cloud_queue_delete)
        awaitTrue { cloud.queue.map { it.requestId } == listOf(ids[1], ids[2]) && list.adapter.count == 2 }

        tap(list, 1)
        // Row 1 is now ids[2], which becomes current, started by this phone.
        screen.click(R.id.cloud_queue_play)
        awaitTrue { cloud.current?.requestId == ids[2] && cloud.startedBy == me }
        val level = screen.findViewById<TextView>(R.id.cloud_queue_level)
        awaitTrue { level.text.toString() == "My level: ★ (level 1)" }
    }

    @Test
    fun theQueueScreenSaysWhenTheServiceIsOffline() {
        // No StandIns are started, so the screen shows only a status line and an empty list.
        val screen = Robolectric.buildActivity(CloudPlaybackActivity::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.cloud_queue_status)
        awaitTrue { status.text.startsWith("Cloud playback service: ") }
        assertEquals(0, screen.findViewById<ListView>(R.id.cloud_queue_list).adapter.count)
    }

    @Test
    fun aChatLineReachesASecondClientOnTheBrokerAndItsReplyShows() {
        startStandIns()
        // A second client on the same broker, listening on the lobby topic the app posts to.
        val peer = MqttClient("tcp://www.vendor.example:1883", "SJIDPADPEER0000001_0000AAAA", MemoryPersistence())
        peer.connect()
        val heard = java.util.concurrent.LinkedBlockingQueue<SocialMessage>()
        // Paho calls back on its own thread, so lines go through a blocking queue; payloads that
        // do not decode are dropped by let.
        peer.subscribe("PAISOCIAL/V1/group/lobby", 1) { _, m -> SocialProtocol.decodeMessage(String(m.payload))?.let(heard::add) }
        try {
            // The hall's entry opens the social screen with the message field focused.
            val hall = Robolectric.buildActivity(CloudMusicHallActivity::class.java).setup().get()
            hall.click(R.id.hall_social)
            // The social screen is built from the intent the hall started, so whatever the hall
            // put in that intent reaches the screen.
            val screen = Robolectric.buildActivity(SocialActivity::class.java, shadowOf(hall).nextStartedActivity).setup().get()
            // Sending waits until the app's social client is connected.
            awaitTrue { app.social.isConnected }
            assertTrue(screen.findViewById<EditText>(R.id.social_message_input).isFocused)
            screen.findViewById<EditText>(R.id.social_message_input).setText("Hello from the phone")
            screen.click(R.id.social_send)
            // Waits up to 10 s; if nothing is heard, the !! fails the test.
            val line = heard.poll(10, java.util.concurrent.TimeUnit.SECONDS)!!
            assertEquals("Hello from the phone" to app.social.appId, line.text to line.senderId)

            val reply = SocialMessage("peer-1", "PADPEER0000001", "Peer", System.currentTimeMillis(), "Welcome, phone")
            peer.publish("PAISOCIAL/V1/group/lobby", SocialProtocol.encodeMessage(reply).toByteArray(), 1, false)
            val messages = screen.findViewById<ViewGroup>(R.id.social_messages)
            // Only the start and end of the rendered line are checked; the middle part is left
            // free.
            awaitTrue { messages.texts().any { it.startsWith("Peer · PADPEER0000001 · ") && it.endsWith("\nWelcome, phone") } }
        } finally {
            peer.disconnect()
            peer.close()
        }
    }

    @Test
    fun aRenamedAliasShowsOnceRegistered() {
        startStandIns()
        // The registered flag and the nickname are set before the screen opens, so it starts with
        // Ann as the alias.
        prefs.edit().putBoolean("APP注册完成", true).putString("account_nickname", "Ann").commit()
        val screen = Robolectric.buildActivity(SocialActivity::class.java).setup().get()
        val apps = screen.findViewById<ViewGroup>(R.id.social_apps)
        awaitTrue { "Ann" in apps.texts() }

        screen.click(R.id.social_edit_alias)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("Bea")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitTrue { "Bea" in apps.texts() }
        // The new alias is held by app.social too, not only shown in the list.
        assertEquals("Bea", app.social.alias)
    }
}
