package com.velritra.native421

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.StandInPiano
import stubs.StandIns

/** Waits for a condition while the main looper runs the transport's posted steps. */
fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

/** Starts the stand-ins with their piano, saves it as the default and restarts the app so that it connects. */
fun PianoApplication.connectStandInPiano(tracks: List<StandInPiano.Track>? = null): StandIns {
    val standIns = StandIns.start("PAD000000000001", "A1B2C3D4E5F6", "1A2B3C4D", tracks = tracks)
    val store = DeviceProfileStore(state.prefs)
    val profile = DeviceProfile(DeviceProfileStore.NETWORK, "Piano", "A1B2C3D4E5F6", "1A2B3C4D")
    store.saveNetwork(profile)
    store.setDefault(profile)
    connection.mqtt.disconnect(true)
    onCreate()
    awaitTrue { connection.isConnected }
    return standIns
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StandInPianoLinkTest {
    private val standIns = StandIns.start("PAD000000000001", "A1B2C3D4E5F6", "1A2B3C4D")

    @After
    fun stop() = standIns.close()

    @Test
    fun theMqttTransportReachesTheStandInPianoAndSeesItOnline() {
        val transport = OriginalMqttTransport(RuntimeEnvironment.getApplication())
        transport.connect("A1B2C3D4E5F6", "Piano", "1A2B3C4D")
        awaitTrue { transport.isHostOnline("A1B2C3D4E5F6") }
        // The online handshake binds the app to the piano: 4E carries the MAC and the random.
        awaitTrue { standIns.piano!!.boundId.isNotEmpty() }
        assertEquals("A1B2C3D4E5F61A2B3C4D", standIns.piano!!.boundId.uppercase())
        transport.disconnect(true)
    }
}
