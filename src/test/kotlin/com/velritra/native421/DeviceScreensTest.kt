/*
 * Runs the Wi-Fi setup, profile and device-management activities under Robolectric against
 * StandInWifiModule, StandInPiano and the broker started by StandIns, then checks each screen's
 * text together with what lands in the shared preferences and DeviceProfileStore. setUp rebuilds
 * the application state when it belongs to an earlier application, clears the preferences and
 * seeds the Wi-Fi scan, and tearDown disconnects and closes whatever each test started. Setup
 * tests go through setupScreen and provision, which scan, pick the first module row, scan Wi-Fi,
 * choose a network by name and press start. Device-list tests seed profiles with saved and act on
 * rows found by their address tag.
 */
package com.velritra.native421

import android.content.Context
import android.content.DialogInterface
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast
import stubs.StandInPiano
import stubs.StandInWifiModule
import stubs.StandIns

/**
 * The device screens as a user runs them: Wi-Fi setup with the stand-in Wi-Fi module on Bluetooth
 * (home network HomeNet on 2.4 GHz and 5 GHz, Upstairs on 5 GHz only), the profile's cards and the
 * device list over the stand-in broker.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class DeviceScreensTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication
    /**
     * A getter, so every use reads app.state.prefs as it is after setUp may have replaced the
     * state.
     */
    private val prefs get() = app.state.prefs
    /**
     * A fresh DeviceProfileStore over the current preferences on each access, so the checks read
     * what the screens wrote.
     */
    private val store get() = DeviceProfileStore(prefs)
    /**
     * Started as each test instance is built, and closed in tearDown.
     */
    private val standIns = StandIns.start("PAD000000000001")
    /**
     * Stays null unless a test creates a module; tearDown closes it only when set, and piano below
     * works the same way.
     */
    private var module: StandInWifiModule? = null
    private var piano: StandInPiano? = null

    @Before
    fun setUp() {
        // E4AState is one per JVM while Robolectric makes an application per test: one left from an
        // earlier test is built again on the preferences the provisioner writes, and the app started on it.
        if (prefs !== app.getSharedPreferences("velritra", Context.MODE_PRIVATE)) {
            // The singleton field is nulled by reflection, the old MQTT client disconnected, and
            // onCreate run again so that the state is built afresh on this test's application.
            E4AState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            app.connection.mqtt.disconnect(true)
            app.onCreate()
        }
        // Drops every entry an earlier test left and writes app.social.appId under that key before
        // any screen starts.
        prefs.edit().clear().putString("设备ID", app.social.appId).commit()
        // Upstairs at -40 is the strongest result; HomeNet shows twice, at -60 on 2437 and at -45
        // on 5180, and Upstairs appears only on 5200.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(
            listOf(wifi("HomeNet", -60, 2437), wifi("Upstairs", -40, 5200), wifi("HomeNet", -45, 5180)))
    }

    @After
    fun tearDown() {
        // The app's connection goes first, then each helper that was started.
        app.connection.disconnect()
        module?.close()
        piano?.close()
        standIns.close()
    }

    /**
     * ScanResult's public constructor and fields are deprecated, hence the suppression; the fields
     * are set directly.
     */
    @Suppress("DEPRECATION")
    private fun wifi(ssid: String, level: Int, frequency: Int) = ScanResult().apply {
        SSID = ssid
        this.level = level
        this.frequency = frequency
    }

    /**
     * Advances the paused main looper by the given virtual time, running the tasks and delays that
     * fall due in it.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The shadow of the most recently shown AlertDialog, whichever screen showed it.
     */
    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // One second of looper time lets the work posted by the button run before the caller
        // checks.
        idle()
    }

    /**
     * Reads the text of the TextView with that id; throws if there is none.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The setup screen with the module found by its scan and picked, and a network picked from the Wi-Fi scan. */
    private fun setupScreen(ssid: String): WifiSetupActivity {
        val setup = Robolectric.buildActivity(WifiSetupActivity::class.java).setup().get()
        setup.findViewById<Button>(R.id.scan).performClick()
        setup.findViewById<ListView>(R.id.list).performItemClick(null, 0, 0)
        setup.findViewById<Button>(R.id.scan_wifi).performClick()
        // Picks the network by its position among the dialog's items; a missing name gives index
        // -1.
        dialog().clickOnItem(dialog().items.indexOf(ssid))
        return setup
    }

    private fun provision(password: String): WifiSetupActivity {
        val setup = setupScreen("HomeNet")
        setup.findViewById<EditText>(R.id.wifi_password).setText(password)
        setup.findViewById<Button>(R.id.start).performClick()
        // Forty seconds of looper time let the whole setup run to its end state before the caller
        // checks the screen.
        idle(40)
        return setup
    }

    private fun saved(mac: String, random: String, owner: String = "", default: Boolean = false) {
        // The profile is named "Piano <mac>" and has an empty owner unless one is given.
        val profile = DeviceProfile(DeviceProfileStore.NETWORK, "Piano $mac", mac, random, owner)
        store.saveNetwork(profile)
        if (default) store.setDefault(profile)
    }

    private fun deviceList() = Robolectric.buildActivity(DeviceManagementActivity::class.java).setup().get()

    private fun DeviceManagementActivity.row(address: String): LinearLayout =
        findViewById<LinearLayout>(R.id.device_list).findViewWithTag(address)

    /**
     * The label is the second child of the row's first LinearLayout, so this breaks if the row
     * layout changes.
     */
    private fun LinearLayout.label() = ((getChildAt(0) as LinearLayout).getChildAt(1) as TextView).text.toString()

    private fun LinearLayout.click(label: String) =
        touchables.first { (it as? TextView)?.text == label || it.contentDescription == label }.performClick()

    @Test
    fun aProvisionedModuleBecomesTheDefaultPianoAndShowsOnline() {
        // The module accepts HomeNet only with password secret-24, the one provision types.
        module = StandInWifiModule(app, MODULE, mapOf("HomeNet" to "secret-24"))

        val setup = provision("secret-24")

        assertEquals(setup.getString(R.string.device_waiting_host), setup.window.decorView.text(R.id.status))
        // After a good setup MODULE is the only saved network profile and the default under both
        // default-device keys.
        assertEquals(listOf(MODULE), store.network().map { it.address })
        assertEquals(MODULE, prefs.getString("网络默认设备", ""))
        assertEquals(MODULE, prefs.getString("蓝牙默认设备", ""))
        // bleAddress maps MODULE to itself.
        assertEquals(MODULE, PianoHostBinding.bleAddress(prefs, MODULE))
        // The host switch connects to the piano the module brought onto the broker.
        awaitTrue { app.connection.isConnected && app.state.currentDevice == MODULE }
        assertTrue(app.connection.isHostOnline(MODULE))

        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val card = profile.findViewById<LinearLayout>(R.id.profile_device_list).getChildAt(0) as LinearLayout
        assertTrue((card.getChildAt(0) as TextView).text.endsWith("Internet · Online"))
        card.performClick()
        // Clicking the card starts an activity; its intent is then used to build the device list
        // the user would see.
        val opened = shadowOf(profile).nextStartedActivity
        val list = Robolectric.buildActivity(DeviceManagementActivity::class.java, opened).setup().get()
        assertTrue(list.row(MODULE).label().contains(list.getString(R.string.device_online)))

        // The next setup offers the network and its password again.
        val again = Robolectric.buildActivity(WifiSetupActivity::class.java).setup().get().window.decorView
        // A new setup screen prefills the last network and password that worked.
        assertEquals("HomeNet", again.text(R.id.wifi_name))
        assertEquals("secret-24", again.text(R.id.wifi_password))
    }

    @Test
    fun aModuleThatNeverAnswersOkFailsTheSetup() {
        // With answers = false, setup ends on the AT-command failure and nothing is saved.
        module = StandInWifiModule(app, MODULE, mapOf("HomeNet" to "secret-24"), answers = false)

        val setup = provision("secret-24")

        assertTrue(setup.window.decorView.text(R.id.status).startsWith("The module is not responding to AT commands"))
        assertTrue(store.network().isEmpty())
    }

    @Test
    fun aModuleThatDropsItsLinkWhileProbedOrResubscribedIsRestoredFirstAndTheSetupStillEnds() {
        // With subscribes = false the status reaches "Subscription incomplete", which is where the
        // second drop is timed.
        module = StandInWifiModule(app, MODULE, mapOf("HomeNet" to "secret-24"), subscribes = false)
        val setup = setupScreen("HomeNet")
        setup.findViewById<EditText>(R.id.wifi_password).setText("secret-24")
        setup.findViewById<Button>(R.id.start).performClick()
        val status = setup.findViewById<TextView>(R.id.status)

        // The link drops as the first probe goes out, and again while a resubscribe waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // This drop lands after 100 ms of looper time, as the first probe goes out.
        module!!.drop()
        // Steps 100 ms at a time, at most 600 steps or 60 seconds, and stops moving once the
        // status reads "Subscription incomplete".
        repeat(600) { if (!status.text.startsWith("Subscription incomplete")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        module!!.drop()
        idle(300)

        val lines = module!!.received
        // indexOf finds the first occurrence: AT+RESTORE must have been received and come before
        // the first AT+REHEAD=0, and a missing AT+RESTORE gives -1 and fails the range check.
        assertTrue(lines.indexOf("AT+RESTORE") in 0 until lines.indexOf("AT+REHEAD=0"))
        assertTrue(status.text.startsWith("Provisioning failed"))
    }

    @Test
    fun aFiveGhzOnlyNetworkIsFlaggedAmongTheNetworksStrongestFirst() {
        module = StandInWifiModule(app, MODULE, mapOf("HomeNet" to "secret-24"))

        val setup = setupScreen("Upstairs")

        // Each network is listed once, strongest first: Upstairs at -40 before HomeNet, whose best
        // band is at -45.
        assertEquals(listOf("Upstairs", "HomeNet"), dialog().items.map { it.toString() })
        assertTrue(setup.window.decorView.text(R.id.status).contains("5 GHz only"))
    }

    @Test
    fun aPianoIsUnboundAndBoundAgainButOneBoundToAnotherAccountIsLeftAlone() {
        // The first piano is the default with no owner; the second is owned by another account.
        saved("A1B2C3D4E5F6", "1A2B3C4D", default = true)
        saved("B1B2C3D4E5F6", "2B3C4D5E", owner = "PADOTHERACCOUNT")
        val list = deviceList()

        list.row("A1B2C3D4E5F6").click("Unbind")
        confirm()
        assertEquals(DeviceProfileStore.UNBOUND, store.network().first { it.address == "A1B2C3D4E5F6" }.ownerAppId)
        // Unbinding the default also empties the network default key.
        assertEquals("", prefs.getString("网络默认设备", ""))
        list.row("A1B2C3D4E5F6").click("Bind")
        assertEquals(app.social.appId, store.network().first { it.address == "A1B2C3D4E5F6" }.ownerAppId)

        // This bind is refused with a toast, and the other account's ownership is kept.
        list.row("B1B2C3D4E5F6").click("Bind")
        assertEquals("This device is bound to another APP account", ShadowToast.getTextOfLatestToast())
        assertEquals("PADOTHERACCOUNT", store.network().first { it.address == "B1B2C3D4E5F6" }.ownerAppId)
    }

    @Test
    fun deletingTheDefaultPianoPurgesItAndFailsOverToTheOtherOne() {
        // Only the second piano is started, so it is the one the app can reach after the delete.
        piano = StandInPiano("B1B2C3D4E5F6", "2B3C4D5E").start()
        // Saved in lower case, while the provisioner keys its SSID and credentials by the upper-case MAC.
        saved("a1b2c3d4e5f6", "1A2B3C4D", default = true)
        saved("B1B2C3D4E5F6", "2B3C4D5E")
        // The SSID and credentials are stored under the upper-case MAC, unlike the lower-case
        // saved profile, so the delete has to match them across case.
        prefs.edit().putString("WiFi成功SSIDA1B2C3D4E5F6", "HomeNet").commit()
        WifiCredentialStore.saveForHost(app, "A1B2C3D4E5F6", "HomeNet", "secret-24")
        val list = deviceList()

        list.row("a1b2c3d4e5f6").click("Delete")
        confirm()

        // Deleting removes the profile, the SSID entry and the saved credentials, and the default
        // moves to the remaining piano.
        assertEquals(listOf("B1B2C3D4E5F6"), store.network().map { it.address })
        assertNull(prefs.getString("WiFi成功SSIDA1B2C3D4E5F6", null))
        assertNull(WifiCredentialStore.lastForHost(app, "A1B2C3D4E5F6"))
        assertEquals("B1B2C3D4E5F6", prefs.getString("网络默认设备", ""))
        awaitTrue { app.connection.isConnected && app.connection.isHostOnline("B1B2C3D4E5F6") }
    }

    private companion object {
        /**
         * Colon-separated, unlike the bare twelve-digit addresses used for saved profiles.
         */
        const val MODULE = "A4:C1:38:12:34:56"
    }
}
