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
