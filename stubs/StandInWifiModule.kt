// Stands in for the piano's Wi-Fi module on Bluetooth under Robolectric's Bluetooth shadows: a WF24-BLE…
// peripheral (service FFE0: FFE1 data write+notify, FFE2 AT write) that answers the AT exchange the app's
// provisioner drives. AT and the module settings answer OK; AT+RESTORE wipes the settings, drops the link and
// takes the next one; the join line ("ssid,password", plain or quoted) joins one of the given networks when
// the password matches; the MQTT client id, the broker line and the subscriptions are kept, and AT+RST brings
// the piano onto that broker as a StandInPiano with that client id and topic. With answers = false it
// replies ERROR to everything (a module that never answers OK); with subscribes = false it keeps the
// subscriptions unanswered. drop() loses the Bluetooth link; received holds every command line.
package stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class StandInWifiModule(
    context: Context,
    val address: String,
    private val networks: Map<String, String>,
    private val answers: Boolean = true,
    private val subscribes: Boolean = true,
    val name: String = "WF24-BLE-" + address.takeLast(5).replace(":", ""),
) : AutoCloseable {
    private val handler = Handler(Looper.getMainLooper())
    private val data = BluetoothGattCharacteristic(uuid("ffe1"),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
        addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(data)
        addCharacteristic(BluetoothGattCharacteristic(uuid("ffe2"), BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
    }
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val pending = StringBuilder()
    val received = ArrayList<String>()

    // Settings, kept until AT+RESTORE.
    private var joined = ""
    private var clientId = ""
    private var broker = ""
    private val topics = ArrayList<String>()
    var piano: StandInPiano? = null
        private set

    init {
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -55, 0L))
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    override fun close() {
        runCatching { piano?.close() }
    }

    /** Takes a new GATT client: offers the service, listens to its writes and accepts the connection. */
    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val callback = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = callback.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = callback.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = callback.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = callback.onMtuChanged(g, mtu, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val written = String(c.value, Charsets.US_ASCII)
                callback.onCharacteristicWrite(g, c, status)
                receive(written)
            }
        })
        gatt = g
        app = callback
        pending.setLength(0)
        handler.postDelayed({ if (linked(g)) callback.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }, 100L)
    }

    /** The link drops (out of range, say): the app is told, and the module takes its next connection. */
    fun drop() {
        val g = gatt ?: return
        gatt = null
        app?.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun linked(g: BluetoothGatt) = gatt === g && !shadowOf(g).isClosed

    /** Commands end in CRLF; the bare "+++" escape has none. Each is answered a moment after its write. */
    private fun receive(text: String) {
        pending.append(text)
        if (pending.startsWith("+++")) pending.delete(0, 3)
        while (true) {
            val end = pending.indexOf("\r\n")
            if (end < 0) return
            val line = pending.substring(0, end)
            pending.delete(0, end + 2)
            received += line
            handler.postDelayed({ answer(line) }, 20L)
        }
    }

    private fun answer(line: String) {
        if (!answers) return reply("ERROR")
        when {
            line == "AT+RESTORE" -> {
                joined = ""; clientId = ""; broker = ""; topics.clear()
                reply("OK")
                val g = gatt ?: return
                handler.postDelayed({ if (linked(g)) app?.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }, 300L)
            }
            line == "AT+RST" -> {
                reply("OK")
                comeOnline()
            }
            line == "AT+CWSTATE?" -> reply(if (joined.isEmpty()) "+CWSTATE:0,\"\"" else "+CWSTATE:2,\"$joined\"", "OK")
            line.startsWith("AT+MQTTLONGCLIENTID=") -> {
                clientId = line.substringAfter('=')
                reply("OK")
            }
            line == "AT" || line.startsWith("AT+") -> reply("OK")
            clientId.isEmpty() -> join(line)
            line.split(',').size == 3 -> {
                broker = line
                reply(if (joined.isEmpty()) "ERROR" else "OK")
            }
            else -> {
                topics += line.substringBeforeLast(',')
                if (subscribes) reply("OK")
            }
        }
    }

    private fun join(line: String) {
        val quoted = Regex("\"((?:\\\\.|[^\"])*)\",\"((?:\\\\.|[^\"])*)\"").matchEntire(line)
        val unescape = { s: String -> Regex("\\\\(.)").replace(s, "$1") }
        val ssid = quoted?.groupValues?.get(1)?.let(unescape) ?: line.substringBefore(',')
        val password = quoted?.groupValues?.get(2)?.let(unescape) ?: line.substringAfter(',')
        if (networks[ssid] == password) {
            joined = ssid
            reply("WIFI CONNECTED", "WIFI GOT IP", "OK")
        } else {
            reply("+CWJAP:1", "FAIL")
        }
    }

    /** On Wi-Fi with a broker and its own topic, the piano goes online as the client it was told. */
    private fun comeOnline() {
        val mac = clientId.removePrefix("WFID")
        val topic = topics.firstOrNull { it.length > mac.length && it.startsWith(mac) }
        if (piano != null || joined.isEmpty() || broker.isEmpty() || topic == null) return
        val (host, port) = broker.split(',')
        piano = StandInPiano(mac, topic.removePrefix(mac), brokerUri = "tcp://$host:$port").start()
    }

    private fun reply(vararg lines: String) {
        val g = gatt ?: return
        if (linked(g)) app?.onCharacteristicChanged(g, data, lines.joinToString("\r\n", postfix = "\r\n").toByteArray(Charsets.US_ASCII))
    }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
