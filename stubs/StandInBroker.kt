// Stands in for the MQTT broker at tcp://www.vendor.example:1883 (PianoNetworkConfig): the real Moquette
// broker, in-process, no persistence, no telemetry. Anonymous clients are let in; a client that names a user
// must give the app login APP_PD01/YOUR_APP_PASSWORD or the device login DEV_PD01/YOUR_DEVICE_PASSWORD.
package stubs

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import java.util.Properties

class StandInBroker(val port: Int = 1883, val host: String = java.net.InetAddress.getByName("www.vendor.example").hostAddress) : AutoCloseable {
    private val server = Server()
    private val logins = mapOf("APP_PD01" to "YOUR_APP_PASSWORD", "DEV_PD01" to "YOUR_DEVICE_PASSWORD")

    /** Client ids connected right now, as the broker sees them (used by the peer-status stand-in). */
    val connectedClients: Set<String>
        get() = server.listConnectedClients().map { it.clientID }.toSet()

    fun start(): StandInBroker {
        val props = Properties().apply {
            setProperty("port", port.toString())
            setProperty("host", host)
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false")
            setProperty("netty.mqtt.message_size", (1 shl 20).toString())
        }
        val auth = IAuthenticator { _, user, password -> logins[user] == password?.let { String(it) } }
        server.startServer(MemoryConfig(props), emptyList(), null, auth, null)
        println("[broker] MQTT on $host:$port")
        return this
    }

    override fun close() = server.stopServer()
}
