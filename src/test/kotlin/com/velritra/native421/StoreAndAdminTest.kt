/*
 * Exercises CloudStoreActivity, the sound-font download and SystemAdminActivity against the cloud
 * of StandIns, signed in under the admin id. Before each test the preferences are cleared, the
 * admin id is written and the social identity is reset. Only then are the StandIns started with
 * app.social.appId, so the cloud knows the app by that id. Store screens are driven through small
 * extensions that tap list rows by title and press section and checkout buttons. Results are read
 * from the cloud's orders, owned tracks and requested byte ranges, and from the preferences and
 * files the app writes.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.CloudStandIn
import stubs.StandInFiles
import stubs.StandIns

/** The cloud store (C4) and system administration (C5) against the cloud stand-in; this app's user is its admin. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class StoreAndAdminTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication
    /**
     * Set in start() and closed in stop(); reading it before start() throws.
     */
    private lateinit var standIns: StandIns
    private val cloud get() = standIns.cloud

    /** The app's preferences; E4AState, one per JVM, may still hold an earlier test's copy, so edits go to both. */
    private val prefs get() = app.getSharedPreferences("velritra", Context.MODE_PRIVATE)
    /**
     * Commits the same edits to both preference objects, so whichever one the app reads sees them.
     */
    private fun editPrefs(edit: SharedPreferences.Editor.() -> Unit) = listOf(app.state.prefs, prefs).forEach { it.edit().apply(edit).commit() }

    private fun signInAs(userId: String) {
        editPrefs { putString("设备ID", userId) }
        // Resets the social identity so that later reads of app.social.appId follow the id just
        // written.
        app.social.resetIdentity()
    }

    @Before
    fun start() {
        app.state.prefs.edit().clear().commit()
        signInAs("PAD0000000000AD")
        // Started after the sign-in so the cloud is set up for the admin's app id.
        standIns = StandIns.start(app.social.appId)
    }

    @After
    fun stop() {
        // The app disconnects before the servers close.
        app.connection.disconnect()
        standIns.close()
    }

    /** The store with its six items loaded from the stand-in. */
    private fun store() = Robolectric.buildActivity(CloudStoreActivity::class.java).setup().get().also { s ->
        awaitTrue { s.list.adapter.count == 6 }
    }

    private val CloudStoreActivity.list get() = findViewById<ListView>(R.id.store_list)
    private fun CloudStoreActivity.status() = findViewById<TextView>(R.id.store_status).text.toString()
    private fun CloudStoreActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun CloudStoreActivity.tap(title: String) {
        // first throws NoSuchElementException when no item has this title.
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as CloudStoreItem).title == title }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    /** Puts a priced item into the cart, goes to checkout and confirms payment in the QR dialog. */
    private fun CloudStoreActivity.order(title: String): CloudStandIn.Order {
        tap(title)
        click(R.id.store_section_cart)
        click(R.id.store_checkout_action)
        click(R.id.store_checkout_action)
        confirm()
        awaitTrue { status().endsWith("awaiting payment confirmation") }
        // single() throws unless exactly one order reached the cloud.
        return cloud.orders.single()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button's listener is queued on the main looper, so idling runs it before the caller
        // checks the result.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aFreeTrackIsClaimedAndLandsInTheLibrary() {
        val s = store()
        s.tap("Chopin Nocturne in Miniature")
        // The free item is claimed on tap; the wait lasts until the library scan shows its file.
        awaitTrue { PhoneLibraryScanner.scan().any { it.name == "nocturne_2031.mid" } }
        assertEquals(setOf("t2031"), cloud.owned[app.social.appId])
        val file = PhoneLibraryScanner.scan().single { it.name == "nocturne_2031.mid" }
        assertTrue(file.readBytes().contentEquals(StandInFiles.tracks[0].bytes))
    }

    @Test
    fun anOrderStaysPendingAndCanBeCancelled() {
        val s = store()
        val order = s.order("Bach Little Prelude")
        // The checkout polls the store; an unpaid order stays pending and nothing is owned.
        awaitTrue { s.status().endsWith("· 1 pending authorization") }
        assertEquals("pending", order.status)
        assertEquals(null, cloud.owned[app.social.appId])

        s.click(R.id.store_section_cart)
        // Tapping the pending item in the cart asks for confirmation. Confirming cancels the order
        // both in the cloud and in the screen's own order map, which is keyed by track id.
        s.tap("Bach Little Prelude")
        confirm()
        awaitTrue { s.cartIds.isEmpty() }
        assertEquals("cancelled", order.status)
        assertEquals(CloudOrderStatus.CANCELLED, s.ordersByTrack["t2105"]!!.status)
    }

    @Test
    fun aShippedSoundFontDownloadsInPartsAndBecomesTheSelectedSoundFont() {
        val s = store()
        val order = s.order("Stand-in Grand SoundFont")
        // Shipping is marked on the cloud side, and the app finds it through its checkout polling
        // and starts the download.
        cloud.markShipped(order.orderId)
        val file = File(SoundFontBank.managedRoot(), "stand-in grand.sf2")
        // Waits up to 30 seconds, since the file comes down in parts before it becomes the
        // preferred sound font.
        awaitTrue(30_000) { prefs.getString(SoundFontBank.PREFERENCE_KEY, "") == file.absolutePath }
        val size = StandInFiles.grandSoundFont.size
        // Parts are 8388608 bytes (8 MiB) each: the first range ends at byte 8388607 and the
        // second runs from 8388608 to the last byte. A set is compared, so the order of the
        // requests does not matter.
        assertEquals(setOf("bytes=0-8388607", "bytes=8388608-${size - 1}"), cloud.ranges.toSet())
        // The download also starts the keep-alive service.
        assertEquals(SoundFontDownloadKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(file.absolutePath, SoundFontBank.loadPreferredOrNull(app)!!.sourcePath)
    }

    @Test
    fun aPartThatBreaksOffIsRetriedFromWhereItStopped() {
        // The cloud breaks off one range request.
        cloud.breakRanges = 1
        val s = store()
        s.tap("Stand-in Piano SoundFont")
        val file = File(SoundFontBank.managedRoot(), "stand-in piano.sf2")
        awaitTrue { prefs.getString(SoundFontBank.PREFERENCE_KEY, "") == file.absolutePath }
        val size = StandInFiles.soundFont.size
        // The first request asks for the whole file. After the break, the second asks only for the
        // rest from half the file onward, so a 1000-byte file would give bytes=0-999 and then
        // bytes=500-999.
        assertEquals(listOf("bytes=0-${size - 1}", "bytes=${size / 2}-${size - 1}"), cloud.ranges)
        assertTrue(file.readBytes().contentEquals(StandInFiles.soundFont))
    }

    @Test
    fun aGuestAtCheckoutIsAskedToSignInAndOrdersNothing() {
        // Guest mode on, with t2105 already in the cart, both written under the keys as stored.
        editPrefs { putBoolean("游客模式", true).putStringSet("商店购物车", setOf("t2105")) }
        val s = store()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.store_guest_banner).visibility)
        s.click(R.id.store_section_checkout)
        s.click(R.id.store_checkout_action)
        confirm()
        // Confirming the sign-in prompt opens EditProfileActivity, and no order reaches the cloud.
        assertEquals(EditProfileActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(cloud.orders.isEmpty())
    }

    @Test
    fun theAdminSetsAUsersLevelAndThatUsersQuotaFollows() {
        cloud.users["PAD0000000000B2"] = CloudStandIn.User("PAD0000000000B2", "Pupil")
        val admin = Robolectric.buildActivity(SystemAdminActivity::class.java).setup().get()
        val list = admin.findViewById<LinearLayout>(R.id.admin_user_list)
        // Finds the one row whose first child reads Pupil and takes its third child, the level
        // button. single() throws until exactly one such row exists, and the wait below relies on
        // that.
        fun levelButton() = (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
            .single { (it.getChildAt(0) as TextView).text == "Pupil" }.getChildAt(2) as Button
        awaitTrue { runCatching { levelButton() }.isSuccess }
        assertEquals("Membership level: Basic ▾", levelButton().text.toString())
        levelButton().performClick()
        // Item 2 of the level list is expected to give Premium.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(2)
        awaitTrue { levelButton().text == "Membership level: Premium ▾" }

        // That user, signed in on this phone, reads the level from the cloud and may download 100 tracks.
        signInAs("PAD0000000000B2")
        // Under the new identity the level comes from the cloud queue state, and a Premium level
        // without a piano host allows 100.
        assertEquals(100, NetSelectionQuota.limitFor(CloudQueueClient(app).loadState().level, hasPianoHost = false))
    }

    /** ProfileActivity's layout belongs to another screen's work, so its admin rule is run on an entry of its own. */
    @Test
    fun theProfilesAdminEntryShowsOnlyForTheAdmin() {
        // get() without setup() builds the activity without running onCreate, so its layout is
        // never inflated.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).get()
        val rule = ProfileActivity::class.java.getDeclaredMethod("checkAdminVisibility", Button::class.java).apply { isAccessible = true }
        val entry = Button(profile).apply { visibility = View.GONE }
        rule.invoke(profile, entry)
        // The admin id written in start() makes the entry visible once the check finishes, hence
        // the wait.
        awaitTrue { entry.visibility == View.VISIBLE }

        signInAs("PAD0000000000B2")
        rule.invoke(profile, entry)
        awaitTrue { entry.visibility == View.GONE }
    }
}
