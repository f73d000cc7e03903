// Stands in for the piano (its Wi-Fi module on MQTT): client id WFID<MAC>, presence on WFZXWFID<MAC>,
// commands in on SJZT<MAC><RAND>, replies out on WFZT<MAC><RAND>. Frames follow GqProtocol (app -> device,
// 00 47 51 + command) and OriginalFrameParser (device -> app, 7E len op ... and EE B5 op).
package stubs

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Track table: [tfTracks] is the TF card in entry order (folders are entries too, attr 8; files attr 0 and
 * numbered 1.. in order, skipping folders); [usbTracks] is the USB stick, numbered 1.. in order.
 */
class StandInPiano(
    val mac: String,
    val random: String,
    val tfTracks: List<Track> = listOf(Track("Morning Etude", 95), Track("Songs", folder = true), Track("Evening Waltz", 130)),
    val usbTracks: List<Track> = listOf(Track("Rainy Day", 150), Track("Little March", 70)),
    val brokerUri: String = "tcp://www.vendor.example:1883",
) : AutoCloseable {
    data class Track(val name: String, val seconds: Int = 120, val folder: Boolean = false)

    val clientId = "WFID$mac"
    val inTopic = "SJZT$mac$random"
    val outTopic = "WFZT$mac$random"
    val presenceTopic = "WFZXWFID$mac"

    // State, readable by tests.
    @Volatile var source = "TF"; private set            // "TF", "USB", "PHONE", "BT" or "IDLE"
    @Volatile var currentTrack = 1; private set          // file number within the source
    @Volatile var playlistRow = 0; private set           // 1-based entry of the source's playlist being played, 0 if none
    @Volatile var loopMode = 0xEE; private set           // EE all, EF random, F0 one
    @Volatile var playState = 1; private set             // wire value: 1 stopped, 2 playing, 3 paused
    val playing get() = playState == 2
    @Volatile var volume = 49; private set
    @Volatile var tempo = 0; private set
    @Volatile var transpose = 0; private set
    @Volatile var musicVolume = 15; private set
    @Volatile var boundId = ""; private set
    @Volatile private var keyed = 0              // hex after 4E (MAC + RAND)
    @Volatile var streamChunks = 0; private set          // phone-stream chunks received (first one included)
    @Volatile var streamFinished = false; private set
    val streamedBytes = ByteArrayOutputStream()
    val tfPlaylist = IntArray(102)
    val usbPlaylist = IntArray(102)
    val alarms = ByteArray(110)                          // F3 payload as kept
    val timers = ByteArray(83)                           // F9 payload as kept (no reply frame exists for it)
    /** Every frame received, split by header, as 00 47 51 + command + arguments. */
    val framesReceived = CopyOnWriteArrayList<ByteArray>()

    private val tfFiles get() = tfTracks.filter { !it.folder }
    private var playedMs = 0L
    private var playingSince = 0L
    private var clockBase: LocalDateTime? = null
    private var clockSetAt = 0L
    private var streamActive = false
    private var streamStarted = false
    private var pendingPrompt = 0x0A
    private val gbk = Charset.forName("GBK")
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "piano-$mac").apply { isDaemon = true } }
    private val client = MqttClient(brokerUri, clientId, MemoryPersistence())

    fun start(): StandInPiano {
        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) = println("[piano] connection lost: $cause")
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            override fun messageArrived(topic: String, message: MqttMessage) {
                val payload = message.payload
                worker.execute { runCatching { receive(payload) }.onFailure { it.printStackTrace() } }
            }
        })
        val online = {
            client.connect(MqttConnectOptions().apply {
                isCleanSession = true
                isAutomaticReconnect = false
                keepAliveInterval = 20
                userName = "DEV_PD01"
                password = "YOUR_DEVICE_PASSWORD".toCharArray()
                setWill(presenceTopic, "client.disconnected".toByteArray(), 1, true)
            })
            client.subscribe(inTopic, 1)
            client.publish(presenceTopic, "client.connected".toByteArray(), 1, true)
        }
        // A broker just started now and then drops the first connection (seen in test runs): one more try.
        runCatching(online).getOrElse { online() }
        println("[piano] $clientId online, listening on $inTopic")
        worker.scheduleAtFixedRate({ runCatching { tick() } }, 1, 1, TimeUnit.SECONDS)
        return this
    }

    override fun close() {
        runCatching {
            client.publish(presenceTopic, "client.disconnected".toByteArray(), 1, true)
            client.disconnect()
        }
        runCatching { client.close() }
        worker.shutdownNow()
    }

    // ---- incoming ----

    private fun receive(payload: ByteArray) {
        var i = header(payload, 0)
        while (i >= 0 && i + 3 < payload.size) {
            val cmd = payload[i + 3].toInt() and 0xff
            val start = i + 4
            val end = when (val n = argLength(cmd)) {
                REST -> payload.size
                NEXT -> header(payload, start).let { if (it < 0) payload.size else it }
                else -> minOf(payload.size, start + n)
            }
            framesReceived += payload.copyOfRange(i, end)
            handle(cmd, payload.copyOfRange(start, end))
            i = header(payload, end)
        }
    }

    private fun header(p: ByteArray, from: Int): Int {
        for (k in from until p.size - 2) if (p[k].toInt() == 0 && p[k + 1].toInt() == 0x47 && p[k + 2].toInt() == 0x51) return k
        return -1
    }

    private fun argLength(cmd: Int) = when (cmd) {
        0x41, 0x42, 0x43, 0x49, 0x4A -> REST
        0x4E -> NEXT
        0xCC, 0xCE -> 204
        0xF1 -> 7
        0xF3 -> 110
        0xF9 -> 83
        0xF6 -> 6
        0x6A -> 2
        0x46, 0x53, 0x56, 0x57, 0xCD, 0xCF, 0xF4, 0xF8 -> 1
        else -> 0
    }

    private fun handle(cmd: Int, a: ByteArray) {
        fun arg(k: Int) = a.getOrNull(k)?.toInt()?.and(0xff) ?: 0
        when (cmd) {
            0xCB -> send(status(), total(0x36, tfFiles.size), total(0x34, usbTracks.size), echo())
            0xF2 -> send(alarmTable(), clock())
            0x4D -> {}
            0x4E -> boundId = a.joinToString("") { "%02X".format(it) }
            0x59 -> syncTf()
            0x5B -> syncUsb()
            0x6A -> if (arg(0) == 0 && arg(1) == 0) send(total(0x36, tfFiles.size), total(0x34, usbTracks.size))
                    else tfTracks.getOrNull((arg(0) shl 8 or arg(1)) - 1)?.let { send(tfEntry(it, arg(0) shl 8 or arg(1))) }
            0xCC, 0xCE -> {
                val slots = if (cmd == 0xCE) tfPlaylist else usbPlaylist
                for (k in 0 until 102) slots[k] = arg(2 * k) shl 8 or arg(2 * k + 1)
                send(frameOf(0x61, a.copyOf(204)))
            }
            0xCD -> select("TF", arg(0))
            0xCF -> select("USB", arg(0))
            0xEB -> source = "TF"
            0xEA -> source = "PHONE"
            0xEE, 0xEF, 0xF0 -> loopMode = cmd
            0xEC -> step(1)
            0xED -> step(-1)
            in 0xE0..0xE9 -> key("TF", cmd - 0xE0)
            0x4F -> play()
            0x50 -> pause()
            0x54 -> stop()
            0x56 -> { volume = arg(0); send(echo()) }
            0x53 -> { tempo = arg(0); send(echo()) }
            0x46 -> { transpose = arg(0); send(echo()) }
            0x43, 0x49, 0x4A -> {   // first chunk of a phone stream; the stream starts on 4F
                streamedBytes.reset(); streamedBytes.write(a); streamChunks = 1
                streamActive = true; streamStarted = false; streamFinished = false; source = "PHONE"
            }
            0x41, 0x42 -> streamChunk(cmd, a)
            0xF6 -> passThrough(arg(3), arg(4), arg(5))
            0xF1 -> {
                clockBase = runCatching { LocalDateTime.of(2000 + arg(0), arg(1), arg(2), arg(4), arg(5), arg(6)) }.getOrNull()
                clockSetAt = System.nanoTime()
            }
            0xF3 -> a.copyInto(alarms, 0, 0, minOf(a.size, 110))
            0xF9 -> a.copyInto(timers, 0, 0, minOf(a.size, 83))
            0xF4 -> arg(0).takeIf { it < 10 }?.let { i ->
                for (c in 0 until 9) alarms[c * 10 + i] = 0
                alarms[90 + 2 * i] = 0; alarms[91 + 2 * i] = 0
            }
            0xF8 -> send(frame(0x70, arg(0)))
            0xF5, 0xF7 -> send(frame(0x71, 0))
        }
    }

    private fun passThrough(key: Int, hi: Int, lo: Int) { when (key) {
        0x01 -> source = "USB"
        0x02 -> source = "BT"
        0x03 -> source = "IDLE"
        0x08 -> source = "TF"
        0x11 -> play()
        0x20 -> if (keyed > 0) key("USB", 0) else play()
        in 0x21..0x29 -> key("USB", key - 0x20)
        0x12 -> pause()
        0x13 -> stop()
        0x14 -> step(1)
        0x15 -> step(-1)
        0x30 -> { musicVolume = hi; send(frame(0x0E, hi, 0)) }
        0x32 -> send(frame(0x0E, musicVolume, 0))
        0x33 -> select("USB", hi shl 8 or lo)
    } }

    // ---- player ----

    private fun count() = if (source == "USB") usbTracks.size else tfFiles.size

    private fun track(): Track? = (if (source == "USB") usbTracks else tfFiles).getOrNull(currentTrack - 1)

    private fun playlist() = (if (source == "USB") usbPlaylist else tfPlaylist).let { it.copyOfRange(2, 2 + it[1].coerceIn(0, 100)) }

    private fun select(src: String, no: Int, row: Int = 0) {
        source = src
        if (no in 1..count()) currentTrack = no
        playlistRow = if (row > 0) row else playlist().indexOf(currentTrack) + 1
        playedMs = 0; playingSince = System.currentTimeMillis(); playState = 2
        send(status(), frame(0x41), track()?.let { frame(0x77, currentTrack shr 8, currentTrack and 0xff, it.seconds shr 8, it.seconds and 0xff) })
    }

    /** Keypad digits: the number so far is selected while it is a track of the source; past the count it resets. */
    private fun key(src: String, digit: Int) {
        source = src
        val n = keyed * 10 + digit
        keyed = if (n in 1..count()) n.also { select(src, it) } else 0
    }

    private fun step(delta: Int) {
        val n = count()
        if (source != "TF" && source != "USB" || n == 0) return
        select(source, (currentTrack - 1 + delta + n) % n + 1)
    }

    private fun play() {
        if (streamActive) {
            playState = 2
            if (!streamStarted) { streamStarted = true; pendingPrompt = 0x0A }
            send(frame(0x41), prompt(pendingPrompt))
            return
        }
        if (playState != 2) { playingSince = System.currentTimeMillis(); playState = 2 }
        send(status(), frame(0x41))
    }

    private fun pause() {
        if (playState == 2) playedMs += System.currentTimeMillis() - playingSince
        playState = 3
        send(status(), frame(0x42))
    }

    private fun stop() {
        streamActive = false; streamStarted = false
        playState = 1; playedMs = 0
        send(status(), frame(0x43))
    }

    /** Every second while playing: a status frame, and at the end of a track the move to the next by the loop mode. */
    private fun tick() {
        if (playState != 2 || streamActive || source != "TF" && source != "USB") return
        val seconds = track()?.seconds ?: return
        if (playedMs + System.currentTimeMillis() - playingSince < seconds * 1000L) return send(status())
        val list = playlist()
        val n = if (list.isEmpty()) count() else list.size
        val at = if (list.isEmpty()) currentTrack else playlistRow.coerceAtLeast(1)
        val next = when (loopMode) { 0xF0 -> at; 0xEF -> 1 + kotlin.random.Random.nextInt(n); else -> at % n + 1 }
        if (list.isEmpty()) select(source, next) else select(source, list[next - 1], next)
    }

    private fun elapsedSeconds(): Int {
        val ms = playedMs + if (playState == 2) System.currentTimeMillis() - playingSince else 0
        return (ms / 1000).toInt().coerceAtMost(track()?.seconds ?: Int.MAX_VALUE)
    }

    private fun streamChunk(cmd: Int, data: ByteArray) {
        if (!streamActive) return
        if (data.size == 1 && data[0] == 0xF2.toByte()) {   // end marker 00 47 51 41|42 F2
            streamActive = false; streamStarted = false; streamFinished = true; playState = 1
            send(prompt(0x02))
            return
        }
        streamedBytes.write(data); streamChunks++
        pendingPrompt = if (cmd == 0x41) 0x0B else 0x0A
        if (playState == 2) send(prompt(pendingPrompt))
    }

    // ---- library sync ----

    private fun syncTf() {
        val out = mutableListOf(total(0x36, tfFiles.size), frame(0x60, 8, 0, tfTracks.size shr 8, tfTracks.size and 0xff))
        tfTracks.forEachIndexed { i, t -> out += tfEntry(t, i + 1) }
        out += frame(0x52)
        send(*out.toTypedArray())
    }

    private fun syncUsb() {
        val out = mutableListOf(total(0x34, usbTracks.size))
        usbTracks.forEachIndexed { i, t -> out += name(t.name); out += total(0x33, i + 1) }
        out += frame(0x53)
        send(*out.toTypedArray())
    }

    private fun tfEntry(t: Track, index: Int): ByteArray {
        val useGbk = gbk.newEncoder().canEncode(t.name)
        val bytes = t.name.toByteArray(if (useGbk) gbk else Charsets.UTF_16LE).take(254).toByteArray()
        return byteArrayOf(0x7E, bytes.size.toByte(), if (useGbk) 0x50 else 0x51, if (t.folder) 8 else 0) +
            bytes + byteArrayOf((index shr 8).toByte(), index.toByte())
    }

    private fun name(text: String): ByteArray {
        val useGbk = gbk.newEncoder().canEncode(text)
        val bytes = text.toByteArray(if (useGbk) gbk else Charsets.UTF_16LE).take(254).toByteArray()
        return byteArrayOf(0x7E, bytes.size.toByte(), if (useGbk) 0x39 else 0x38) + bytes
    }

    // ---- outgoing frames ----

    private fun frame(op: Int, vararg body: Int) = frameOf(op, ByteArray(body.size) { body[it].toByte() })

    private fun frameOf(op: Int, body: ByteArray) = byteArrayOf(0x7E, body.size.toByte(), op.toByte()) + body

    private fun total(op: Int, n: Int) = frame(op, n shr 8, n and 0xff)

    private fun prompt(op: Int) = byteArrayOf(0xEE.toByte(), 0xB5.toByte(), op.toByte())

    private fun status(): ByteArray {
        val s = elapsedSeconds()
        return frame(0x62, currentTrack and 0xff, playlistRow, playState, s / 60, s % 60)
    }

    private fun echo() = frame(0x64, volume, 0, transpose, tempo)

    private fun alarmTable() = frameOf(0x73, alarms)

    private fun clock(): ByteArray {
        val now = clockBase?.plusNanos(System.nanoTime() - clockSetAt) ?: LocalDateTime.now()
        return frame(0x72, now.year % 100, now.monthValue, now.dayOfMonth, now.dayOfWeek.value, now.hour, now.minute, now.second)
    }

    private fun send(vararg frames: ByteArray?) {
        for (f in frames) if (f != null) runCatching { client.publish(outTopic, f, 0, false) }.onFailure { println("[piano] publish failed: $it") }
    }

    private companion object {
        const val REST = -1   // the rest of the payload (stream chunks)
        const val NEXT = -2   // up to the next header
    }
}
