/*
 * Checks that a connection put in network mode for a host that has not been seen online refuses to
 * act. Its mode reads NETWORK, yet the host is offline, the connection reports not connected, and
 * sending a status request returns false.
 */
package com.velritra.native421

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineHostTest {
    private val context = RuntimeEnvironment.getApplication()
    private val connection = OriginalConnection(context)

    /**
     * Runs after each test, so no connection outlasts it.
     */
    @After
    fun tearDown() = connection.disconnect()

    @Test
    fun aNetworkHostThatIsNotOnlineTakesNoFrames() {
        connection.connectNetwork("A4:C1:38:00:00:03", "Piano", "1A2B3C4D")

        assertEquals(OriginalConnection.TransportMode.NETWORK, connection.transportMode)
        assertFalse(connection.isHostOnline("A4:C1:38:00:00:03"))
        assertFalse(connection.isConnected)
        assertFalse(connection.send(GqProtocol.requestStatus))
    }
}
