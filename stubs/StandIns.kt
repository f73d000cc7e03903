// Starts all stand-ins together (key store, broker, piano, HTTPS hosts): in-process for tests via StandIns.start(),
// or as a process via main (see stubs/start.sh).
package stubs

class StandIns(val broker: StandInBroker, val cloud: CloudStandIn, val piano: StandInPiano?) : AutoCloseable {
    override fun close() {
        runCatching { piano?.close() }
        runCatching { cloud.close() }
        runCatching { broker.close() }
    }

    companion object {
        /** Broker on 1883, HTTPS on [httpsPort], and a piano when [mac] and [random] are given. */
        fun start(adminId: String, mac: String? = null, random: String? = null, httpsPort: Int = 443,
                  tracks: List<StandInPiano.Track>? = null): StandIns {
            StandInKeyStore.install()
            val broker = StandInBroker().start()
            val cloud = CloudStandIn(adminId, { broker.connectedClients }, httpsPort).start()
            val piano = if (mac != null && random != null) {
                (if (tracks != null) StandInPiano(mac, random, tfTracks = tracks) else StandInPiano(mac, random)).start()
            } else null
            return StandIns(broker, cloud, piano)
        }
    }
}

/** Arguments: --admin <userId> --mac <MAC> --random <8 hex> --port <https port>. */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
    val standIns = StandIns.start(
        adminId = opts["admin"] ?: "PAD000000000001",
        mac = opts["mac"] ?: "A1B2C3D4E5F6",
        random = opts["random"] ?: "1A2B3C4D",
        httpsPort = opts["port"]?.toInt() ?: 443,
    )
    Runtime.getRuntime().addShutdownHook(Thread { standIns.close() })
    println("[stand-ins] running; stop with Ctrl-C")
    Thread.currentThread().join()
}
