/*
 * The app's one link to the piano host: it owns the MQTT and BLE transports and the frame parser.
 * Bytes from either transport are fed to the parser, parsed updates are copied into E4AState's
 * receiver fields and handed to every parsed listener, and TF recovery requests are answered with
 * an entry request. send goes over the active transport: BLUETOOTH once the BLE link reports
 * itself connected, NETWORK once connectNetwork has started a host session.
 */
package com.velritra.native421

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class OriginalConnection(context: Context) {
    enum class TransportMode { BLUETOOTH, NETWORK }

    private val state = E4AState.get(context)
    val mqtt = OriginalMqttTransport(context.applicationContext)
    val ble = OriginalBleTransport(context.applicationContext)

    /**
     * Keyed listeners are replaced by a later call with the same key; added listeners stay until
     * removed. Both kinds are called on the feeding thread, under the parser's lock.
     */
    private val keyedListeners = LinkedHashMap<String, (OriginalFrameParser.Update) -> Unit>()
    private val parsedListeners = CopyOnWriteArrayList<(OriginalFrameParser.Update) -> Unit>()

    var onSyncProgress: ((Int, Int) -> Unit)? = null
    var onTfTable: ((List<String>, List<Int>, IntArray) -> Unit)? = null
    var onUsbTable: ((List<String>) -> Unit)? = null
    /** The receiver's phone-stream prompts (0A/0B chunk requests, 02 finish), on the feeding thread. */
    var onReceiverPrompt: ((Int) -> Unit)? = null
    private var onSocialSessionNeeded: (() -> Unit)? = null

    internal val parser = OriginalFrameParser(object : OriginalFrameParser.Listener {
        override fun onStateChanged(update: OriginalFrameParser.Update) {
            applyToState(update)
            synchronized(keyedListeners) { keyedListeners.values.toList() }.forEach { it(update) }
            parsedListeners.forEach { it(update) }
        }

        override fun onSyncProgress(changed: Int, total: Int) {
            onSyncProgress?.invoke(changed, total)
        }

        override fun onTfSyncCompleted(names: List<String>, attrs: List<Int>, trackNos: IntArray) {
            onTfTable?.invoke(names, attrs, trackNos)
        }

        override fun onTfRecoveryRequest(entryIndex: Int) {
            send(GqProtocol.requestTfEntry(entryIndex))
        }

        override fun onUsbSyncCompleted(names: List<String>) {
            onUsbTable?.invoke(names)
        }

        override fun onReceiverPrompt(type: Int) {
            onReceiverPrompt?.invoke(type)
        }
    })

    /**
     * Starts as BLUETOOTH, like E4AState.playingMode; connectNetwork and a BLE link that comes up
     * switch it.
     */
    @Volatile var transportMode = TransportMode.BLUETOOTH
        private set

    /**
     * Whether the host can take frames now: a ready BLE link, or a broker link with the bound host
     * reported online.
     */
    val isConnected: Boolean
        get() = when (transportMode) {
            TransportMode.BLUETOOTH -> ble.isConnected
            TransportMode.NETWORK -> mqtt.isConnected && mqtt.isOnline
        }

    init {
        ble.onData = { data -> parser.feed(data) }
        ble.onStateChanged = { message ->
            if (message.startsWith("Connected to")) {
                transportMode = TransportMode.BLUETOOTH
                state.bluetoothConnected = true
            } else if (message == "Disconnected") {
                state.bluetoothConnected = false
            }
            state.connected = isConnected
        }
        mqtt.onData = { data ->
            parser.feed(data)
            state.connected = isConnected
        }
        // Fired once the bound host's presence has been applied, so isConnected is current here.
        mqtt.onStateChanged = { state.connected = isConnected }
    }

    /**
     * Over BLE the frame is queued only on a ready link, since the transport itself reports
     * nothing; over the network it is the publish result.
     */
    fun send(data: ByteArray): Boolean = when (transportMode) {
        TransportMode.BLUETOOTH -> if (ble.isConnected) { ble.send(data); true } else false
        TransportMode.NETWORK -> mqtt.send(data)
    }

    fun isHostOnline(mac: String): Boolean = mqtt.isHostOnline(mac)

    /**
     * Drops the BLE link and opens the host session for mac. With remember, the host is also kept
     * as the keep-alive device (MQTT保活设备, 随机数, 名称); the start-up reconnect passes false
     * because it reconnects from those saved settings.
     */
    fun connectNetwork(mac: String, name: String, random: String, remember: Boolean = true) {
        ble.disconnect()
        parser.reset()
        transportMode = TransportMode.NETWORK
        state.bluetoothConnected = false
        state.connected = false
        if (remember) {
            state.prefs.edit()
                .putString("MQTT保活设备", mac)
                .putString("MQTT保活随机数", random)
                .putString("MQTT保活名称", name)
                .apply()
        }
        mqtt.connect(mac, name, random)
    }

    /**
     * Phone-only mode: drops the BLE link and the host session, then asks for a session without a
     * host.
     */
    fun disconnect() {
        ble.disconnect()
        mqtt.disconnect()
        parser.reset()
        state.bluetoothConnected = false
        state.connected = false
        onSocialSessionNeeded?.invoke()
    }

    fun setOnSocialSessionNeeded(cb: () -> Unit) {
        onSocialSessionNeeded = cb
    }

    internal fun setParsedListener(key: String, l: (OriginalFrameParser.Update) -> Unit) {
        synchronized(keyedListeners) { keyedListeners[key] = l }
    }

    internal fun addParsedListener(l: (OriginalFrameParser.Update) -> Unit) {
        parsedListeners.add(l)
    }

    internal fun removeParsedListener(l: (OriginalFrameParser.Update) -> Unit) {
        parsedListeners.remove(l)
    }

    /**
     * Copies what screens read from state: totals and media presence, the receiver's clock as
     * "yyyy-MM-dd HH:mm:ss" (its frame carries yy MM dd weekday HH mm ss) and its alarm table,
     * each with the time it arrived.
     */
    private fun applyToState(update: OriginalFrameParser.Update) {
        update.tfTotal?.let { state.tfAllFiles = it }
        update.usbTotal?.let { state.usbAllFiles = it }
        update.tfInserted?.let { state.tfAvailable = it }
        update.usbInserted?.let { state.usbAvailable = it }
        update.receiverTime?.let { t ->
            state.receiverTimeText = "20%02d-%02d-%02d %02d:%02d:%02d".format(t[0], t[1], t[2], t[4], t[5], t[6])
            state.receiverTimeAt = System.currentTimeMillis()
        }
        update.receiverAlarms?.let {
            state.receiverAlarms = it
            state.receiverAlarmsAt = System.currentTimeMillis()
        }
    }
}
