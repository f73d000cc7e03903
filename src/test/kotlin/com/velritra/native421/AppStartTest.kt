/*
 * Runs PianoApplication against processes started by StandIns and checks start-up with a saved
 * network piano. It covers connecting and reading frames, noticing the piano leave, and following
 * a host switch written to preferences.
 */
package com.velritra.native421

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StandIns

/** PianoApplication as the manifest names it, started again once a piano is saved. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class AppStartTest {
    /**
     * JUnit makes a new instance per test, so each test starts its own StandIns, which stop()
     * closes afterwards.
     */
    private val standIns = StandIns.start("PAD000000000001", "A1B2C3D4E5F6", "1A2B3C4D")
    private val app = RuntimeEnvironment.getApplication() as PianoApplication

    @After
    fun stop() {
        app.connection.disconnect()
        standIns.close()
    }

    /** Saves a network piano; as the default, the app is started again so that it connects at start. */
    private fun savePiano(mac: String, random: String, default: Boolean) {
        val store = DeviceProfileStore(app.state.prefs)
        val piano = DeviceProfile(DeviceProfileStore.NETWORK, "Piano $mac", mac, random)
        store.saveNetwork(piano)
        // A piano that is not the default is only saved; the app is not restarted, so nothing
        // connects to it at start.
        if (!default) return
        store.setDefault(piano)
        app.connection.mqtt.disconnect(true)
        app.onCreate()
    }

    @Test
    fun aSavedNetworkPianoIsReachedAtStartAndTakesFrames() {
        savePiano("A1B2C3D4E5F6", "1A2B3C4D", default = true)

        // The online handshake completes and the piano's status frames land in the state.
        awaitTrue { app.connection.isConnected && app.state.tfAllFiles > 0 }
        assertEquals(OriginalConnection.TransportMode.NETWORK, app.connection.transportMode)
        assertTrue(app.state.connected)
        // send returning true only shows the frame was handed on; the piano's currentTrack
        // reaching 2 shows the selection arrived.
        assertTrue(app.connection.send(GqProtocol.selectTf(2)))
        awaitTrue { standIns.piano!!.currentTrack == 2 }
    }

    @Test
    fun aPianoThatDropsOffIsNoLongerSentTo() {
        savePiano("A1B2C3D4E5F6", "1A2B3C4D", default = true)
        awaitTrue { app.connection.isConnected }
        standIns.piano!!.close()
        // The app notices the lost link by itself; the test only waits for state.connected to
        // drop.
        awaitTrue { !app.state.connected }
        assertEquals(false, app.connection.isConnected)
    }

    @Test
    fun provisioningKeysSwitchToTheNewHost() {
        savePiano("A1B2C3D4E5F6", "1A2B3C4D", default = false)
        // Writing version 1 and the target MAC while the app runs starts the switch. The test then
        // waits for the stop-version key to reach that same version and checks the current device.
        app.state.prefs.edit()
            .putLong(E4AState.HOST_SWITCH_VERSION_KEY, 1L)
            .putString(E4AState.HOST_SWITCH_TARGET_KEY, "A1B2C3D4E5F6")
            .commit()
        awaitTrue { app.connection.isHostOnline("A1B2C3D4E5F6") }
        awaitTrue { app.state.prefs.getLong(E4AState.HOST_SWITCH_STOP_VERSION_KEY, 0L) == 1L }
        assertEquals("A1B2C3D4E5F6", app.state.currentDevice)
    }
}
