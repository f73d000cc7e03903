/*
 * Manages one Android BLE link to a module that takes AT commands: it scans for matching device
 * names, connects over GATT, picks write, notify and AT characteristics, subscribes to
 * notifications and sends bytes through two write queues that each allow one write at a time.
 * After a connect, control runs from onConnectionStateChange to service discovery, then
 * characteristic selection, then descriptor writes one after another, then an optional MTU
 * request, and ends in completeGattSetup. completeGattSetup marks the link ready, starts the
 * transparent-mode activation thread and drains pending AT commands. Data frames go through queue
 * and writing, and each write is released by its onCharacteristicWrite callback. AT strings go
 * through atQueue and atWriting, and each is released by its callback or by a 350 ms fallback
 * timer. Incoming notifications feed the listeners, the lastDataAt timestamp and the OK waiter
 * used by exitTransparentModeAndDisconnect.
 */
package com.velritra.native421

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds at most one BluetoothGatt in gatt; every connect replaces it, and disconnect clears every
 * queue and in-flight marker tied to it.
 */
class OriginalBleTransport(private val context: Context) {
    /**
     * One scan hit handed to onDevice; name can be empty, and rssi comes straight from the
     * ScanResult.
     */
    data class ScanDevice(
        val name: String,
        val address: String,
        val rssi: Int,
    )

    /**
     * UUID strings for one known service layout; write and notify may name the same
     * characteristic, as in the first entry, and at names the characteristic preferred for AT
     * commands.
     */
    private data class CharacteristicIds(
        val service: String,
        val write: String,
        val notify: String,
        val at: String,
    )

    /**
     * Main-looper handler that runs every retry, timeout and exit step, so those delayed actions
     * run one after another on a single thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Outgoing data packets already split to packetSize; guarded by queueLock and drained one at a
     * time by writeNext.
     */
    private val queue = ArrayDeque<ByteArray>()
    private val queueLock = Any()
    /**
     * True while a data packet is in flight or a retry is pending; compareAndSet(false, true)
     * picks the single caller allowed to start writeNext.
     */
    private val writing = AtomicBoolean(false)
    /**
     * Whole AT command strings, never split; guarded by atQueueLock and drained by writeNextAt.
     */
    private val atQueue = ArrayDeque<ByteArray>()
    private val atQueueLock = Any()
    /**
     * Single-writer flag for the AT queue, used the same way as writing.
     */
    private val atWriting = AtomicBoolean(false)
    /**
     * Notification-enable writes waiting their turn; the deque itself is the lock, and only one
     * descriptor write is outstanding at a time.
     */
    private val descriptorQueue = ArrayDeque<Pair<BluetoothGattDescriptor, ByteArray>>()
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var atCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set once subscriptions and the optional MTU step are done; together with gatt it defines
     * isConnected.
     */
    private var descriptorReady = false
    /**
     * Makes activateTransparentMode start its thread only once per connection; connectInternal
     * resets it.
     */
    private var activated = false
    /**
     * In provisioning sessions transparent-mode activation is skipped, and AT writes may use
     * acknowledged writes.
     */
    private var provisioningMode = false
    /**
     * Read and reset by disconnect; while true, that one disconnect keeps atQueue, so queued AT
     * commands carry over to the next connection.
     */
    private var preserveAtQueueOnDisconnect = false
    /**
     * Last negotiated MTU, never below 23, which is the default ATT MTU.
     */
    private var mtu = 23
    /**
     * Maximum bytes per data packet, kept in 1..244; onMtuChanged derives it as MTU minus 3 when
     * it is still 20.
     */
    private var packetSize = 244
    /**
     * Delay after each acknowledged data write before the next one; 0 schedules the next packet
     * right away on the main looper.
     */
    private var packetIntervalMs = 0L
    /**
     * Lets requestGattMtu request the MTU at most once per connection.
     */
    private var mtuRequested = false
    /**
     * Identity of the AT packet in flight; finishAtWrite compares by reference, so a late timer or
     * callback for an older packet does nothing.
     */
    private var currentAtPacket: ByteArray? = null
    private var currentAtUuid: UUID? = null
    /**
     * Data packet in flight and its characteristic UUID, matched in onCharacteristicWrite so a
     * failed packet can be requeued.
     */
    private var currentDataPacket: ByteArray? = null
    private var currentDataUuid: UUID? = null
    /**
     * Wall-clock time of the latest notification, polled by the activation thread to judge whether
     * the module answered.
     */
    private var lastDataAt = 0L
    /// 退出透传时置 true：清空待发队列并拒绝新的普通帧，只允许退出命令走通。
    @Volatile private var exitingTransparent = false

    /**
     * Lets callers see whether an exit sequence is running; during it, send drops every frame.
     */
    val isExitingTransparent: Boolean get() = exitingTransparent

    /**
     * Example: 0 becomes 1 and 500 becomes 244; only packets queued after the call use the new
     * size.
     */
    fun setPacketSize(size: Int) { packetSize = size.coerceIn(1, 244) }
    /**
     * Negative intervals are clamped to 0.
     */
    fun setPacketInterval(intervalMs: Int) { packetIntervalMs = intervalMs.coerceAtLeast(0).toLong() }
    /**
     * Receives only non-empty notification payloads, while onRawData receives every payload,
     * including empty ones.
     */
    @Volatile var onData: ((ByteArray) -> Unit)? = null
    @Volatile var onRawData: ((ByteArray) -> Unit)? = null
    @Volatile var onStateChanged: ((String) -> Unit)? = null
    @Volatile var onDevice: ((ScanDevice) -> Unit)? = null
    @Volatile var onLog: ((String) -> Unit)? = null
    /** BLE 地址；断开或 GATT 重建后清空。 */
    @Volatile var connectedAddress: String = ""
        private set

    /**
     * Scans every advertiser with no filter in low-latency mode, and scanCallback filters by name;
     * reports "Bluetooth unavailable" when there is no adapter or it is off, because
     * bluetoothLeScanner is then null.
     */
    @SuppressLint("MissingPermission")
    fun startScan() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            onStateChanged?.invoke("Bluetooth unavailable")
            return
        }
        scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
    }

    /**
     * Passes the same scanCallback instance, which is how the platform matches this stop to the
     * earlier start.
     */
    @SuppressLint("MissingPermission")
    fun stopScan() {
        val scanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
        scanner?.stopScan(scanCallback)
    }

    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) = connectInternal(device, provisioningSession = false)

    @SuppressLint("MissingPermission")
    fun connectForProvisioning(device: BluetoothDevice) = connectInternal(device, provisioningSession = true)

    /**
     * Tears down any previous link first, then resets the per-connection flags before connectGatt,
     * so callbacks from the new link start from a clean state. autoConnect is false, so the
     * platform makes one direct connection attempt.
     */
    @SuppressLint("MissingPermission")
    private fun connectInternal(device: BluetoothDevice, provisioningSession: Boolean) {
        // disconnect also clears connectedAddress and exitingTransparent, which are set again
        // below.
        disconnect()
        // The address is read inside runCatching, so a thrown exception leaves an empty address
        // instead of aborting the connect.
        connectedAddress = runCatching { device.address }.getOrDefault("")
        provisioningMode = provisioningSession
        exitingTransparent = false
        activated = false
        descriptorReady = false
        mtuRequested = false
        val selectedName = runCatching {
            context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
                .getString("BLE蓝牙名称", "") ?: ""
        }.getOrDefault("")
        // Runs before connectGatt so packetSize is set before any callback can queue data; the
        // saved name stands in when the device reports none, and onMtuChanged may raise the size
        // later.
        applyOriginalPacketSettings(device.name ?: selectedName)
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        onStateChanged?.invoke("Connecting to ${device.name ?: device.address}")
    }

    /**
     * Closes the GATT and drops every pending data, descriptor and, unless preserved, AT write,
     * then resets both single-writer flags so the next connection can write. Timers already posted
     * on main still fire, but they find gatt null, an empty queue or their packet no longer
     * current.
     */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        connectedAddress = ""
        // The preserve flag is read and cleared here, so it applies to exactly one disconnect.
        val preserveProvisioningQueue = preserveAtQueueOnDisconnect
        preserveAtQueueOnDisconnect = false
        gatt?.disconnect()
        // close releases the GATT client; disconnect alone would leave it registered with the
        // stack.
        gatt?.close()
        gatt = null
        descriptorReady = false
        mtuRequested = false
        synchronized(queueLock) { queue.clear() }
        if (!preserveProvisioningQueue) synchronized(atQueueLock) { atQueue.clear() }
        synchronized(descriptorQueue) { descriptorQueue.clear() }
        writing.set(false)
        atWriting.set(false)
        currentAtPacket = null
        currentAtUuid = null
        currentDataPacket = null
        currentDataUuid = null
        exitingTransparent = false
    }

    /**
     * True only after subscriptions and MTU setup have finished, not as soon as the link comes up.
     */
    val isConnected: Boolean get() = gatt != null && descriptorReady

    /** 退出透传时 AT 探针等待 OK 的回调（见 [exitTransparentModeAndDisconnect]）。 */
    private var atAckWaiter: ((Boolean) -> Unit)? = null
    /**
     * Resolves the pending awaitAtOk wait when a notification contains the ASCII text OK anywhere;
     * other notifications leave the waiter armed. The waiter is cleared before it is invoked, so
     * the later timeout sees a different value and does nothing.
     */
    private fun notifyAtAck(value: ByteArray) {
        val waiter = atAckWaiter ?: return
        if (String(value, Charsets.US_ASCII).contains("OK")) {
            atAckWaiter = null
            waiter.invoke(true)
        }
    }

    /**
     * Arms a single waiter and first fails any earlier one with false, so it is not left hanging.
     * The timeout compares by identity. Example: with 1500 ms, an OK at 900 ms resolves true, and
     * the timer at 1500 ms finds atAckWaiter changed and returns.
     */
    private fun awaitAtOk(timeoutMs: Long, onResult: (Boolean) -> Unit) {
        atAckWaiter?.invoke(false)
        atAckWaiter = onResult
        main.postDelayed({
            if (atAckWaiter === onResult) {
                atAckWaiter = null
                onResult(false)
            }
        }, timeoutMs)
    }

    /** 退出透传时未能确认 AT 模式（未收到 OK）时回调。 */
    var onAtUnreachable: (() -> Unit)? = null

    /**
     * Runs a timed chain on the main looper: +++ after 300 ms, AT 1.5 s later, up to 1.5 s waiting
     * for OK, then AT+BLUFISEND=0, after 350 ms the optional Wi-Fi join command, 8 s later AT+RST
     * and 1 s later finishExit. With no join command the reset follows 350 ms after BLUFISEND=0.
     * Each step first checks exitingTransparent and gatt, and if the link is gone it ends the
     * chain with finishExit.
     */
    @SuppressLint("MissingPermission")
    fun exitTransparentModeAndDisconnect(wifiJoinCommand: String? = null) {
        // Without a ready link there is nothing to escape from, so the method only tears down.
        if (!isConnected) {
            disconnect()
            return
        }

        // Set before anything is scheduled, so send and requestDataWrite refuse new frames from
        // here on.
        exitingTransparent = true

        // 他コマンドが割り込まないよう、退出中の一般書き込みキューは捨てる。
        synchronized(queueLock) { queue.clear() }

        // Counts 120 ms polls while a data write is still in flight; reset once the escape is
        // sent.
        var attempts = 0
        // Fallback when the AT prompt cannot be confirmed: it reports onAtUnreachable, still sends
        // the exit, join and reset commands blind, then disconnects. Timing: 350 ms, optional
        // join, then an 8 s wait whether or not a join was sent, reset, and 1 s later the
        // disconnect.
        val giveUp: (String) -> Unit = { reason: String ->
            Log.d("VelriTra-BLE", "exit unverified: $reason")
            onAtUnreachable?.invoke()
            submitExitCommand("AT+BLUFISEND=0\r\n")
            main.postDelayed({
                if (!exitingTransparent || gatt == null) {
                    finishExit()
                } else {
                    if (!wifiJoinCommand.isNullOrBlank()) {
                        submitExitCommand(wifiJoinCommand)
                    }
                    main.postDelayed({
                        if (exitingTransparent && gatt != null) {
                            submitExitCommand("AT+RST\r\n")
                        }
                        // finishExit is scheduled even when the reset was skipped, so this path
                        // always ends in a disconnect.
                        main.postDelayed({ finishExit() }, 1_000L)
                    }, 8_000L)
                }
            }, 350L)
        }

        // Last step of the confirmed path: a soft reset, then a disconnect 1 s later whether or
        // not the reset write was accepted.
        val onAfterReset: () -> Unit = {
            if (!exitingTransparent || gatt == null) {
                finishExit()
            } else {
                val ok = submitExitCommand("AT+RST\r\n")
                Log.d("VelriTra-BLE", "exit soft power cycle (AT+RST) submitted=$ok")
                main.postDelayed({ finishExit() }, 1_000L)
            }
        }

        // The join command gets 8 s before the reset; with no join command the reset follows after
        // 350 ms.
        val onAfterJoin: () -> Unit = {
            if (!exitingTransparent || gatt == null) {
                finishExit()
            } else if (!wifiJoinCommand.isNullOrBlank()) {
                val ok = submitExitCommand(wifiJoinCommand)
                Log.d("VelriTra-BLE", "exit wifi join submitted=$ok")
                main.postDelayed(onAfterReset, 8_000L)
            } else {
                main.postDelayed(onAfterReset, 350L)
            }
        }

        // Reached only after the AT probe got OK; turns transparent sending off before any join or
        // reset.
        val onTransparentOff: () -> Unit = {
            if (!exitingTransparent || gatt == null) finishExit()
            else {
                val ok = submitExitCommand("AT+BLUFISEND=0\r\n")
                Log.d("VelriTra-BLE", "exit transparent submitted=$ok")
                main.postDelayed(onAfterJoin, 350L)
            }
        }

        // Declared first and reassigned so the lambda can post itself for retries.
        var tryEscape: () -> Unit = {}
        tryEscape = {
            if (!exitingTransparent || gatt == null) {
                finishExit()
            } else if (writing.get()) {
                if (attempts++ < 20) main.postDelayed({ tryEscape() }, 120L)
                else giveUp("gatt busy")
            } else {
                attempts = 0
                // +++ is sent bare, with no line ending, unlike the AT commands that follow it.
                val escapeOk = submitExitCommand("+++")
                Log.d("VelriTra-BLE", "exit escape +++ submitted=$escapeOk")
                if (!escapeOk) {
                    giveUp("escape rejected")
                } else {
                    // Waits 1.5 s after the escape before probing with AT.
                    main.postDelayed({
                        if (!exitingTransparent || gatt == null) {
                            finishExit()
                        } else {
                            val probeOk = submitExitCommand("AT\r\n")
                            Log.d("VelriTra-BLE", "exit AT probe submitted=$probeOk")
                            if (!probeOk) {
                                giveUp("probe rejected")
                            } else {
                                // The OK has to arrive as a notification within 1.5 s; notifyAtAck
                                // resolves the wait.
                                awaitAtOk(1_500L) { found ->
                                    if (found) {
                                        Log.d("VelriTra-BLE", "exit AT probe ack=OK")
                                        onTransparentOff()
                                    } else {
                                        giveUp("No OK after +++ (AT window not open)")
                                    }
                                }
                            }
                        }
                    }, 1_500L)
                }
            }
        }

        main.postDelayed({ tryEscape() }, 300L)
    }

    /** 直接写单条 ASCII 命令，不经过普通帧/AT 队列；退出透传阶段使用。 */
    @SuppressLint("MissingPermission")
    private fun submitExitCommand(command: String): Boolean {
        // Returns whether the stack accepted the write, not whether it was delivered. It sets
        // neither currentAtPacket nor currentDataPacket, so its write callback normally matches
        // neither and only releases the data writer.
        val currentGatt = gatt ?: return false
        // 命令帧：AT通道优先（+++/AT/AT+BLUFISEND=0/AT+RST）
        val target = atTargetCharacteristic() ?: writeCharacteristic ?: return false
        val bytes = command.toByteArray(Charsets.US_ASCII)
        // From API 33 on, the call returns a status code; older releases return a boolean and take
        // the bytes from the characteristic object.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            currentGatt.writeCharacteristic(target, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                target.value = bytes
                currentGatt.writeCharacteristic(target)
            }
        }
    }

    /**
     * Last step of every exit path, including the early ones taken once gatt is gone; it also
     * leaves provisioning mode.
     */
    private fun finishExit() {
        exitingTransparent = false
        provisioningMode = false
        disconnect()
    }

    /**
     * Splits data into packetSize chunks under queueLock, then starts the writer if it is idle.
     * Example: 50 bytes with packetSize 20 queue 20, 20 and 10 bytes. Empty input and frames sent
     * during an exit are dropped without notice.
     */
    fun send(data: ByteArray) {
        // 退出透传期间拒绝普通帧，以免打断 +++。
        if (exitingTransparent) return
        if (data.isEmpty()) return
        synchronized(queueLock) {
            // 按 packetSize 分包。
            var offset = 0
            while (offset < data.size) {
                // coerceAtMost keeps the last chunk short instead of reading past the end of data.
                val next = (offset + packetSize).coerceAtMost(data.size)
                queue.add(data.copyOfRange(offset, next))
                offset = next
            }
        }
        requestDataWrite()
    }

    /**
     * Queues the whole string as one AT write, never split by packetSize, and unlike send it still
     * works during an exit. Characters outside ASCII are encoded as '?'. If the link is not ready,
     * writeNextAt releases the flag and leaves the entry queued until completeGattSetup restarts
     * the queue.
     */
    fun sendAscii(text: String) {
        val bytes = text.toByteArray(Charsets.US_ASCII)
        if (bytes.isEmpty()) return
        synchronized(atQueueLock) { atQueue.add(bytes) }
        if (atWriting.compareAndSet(false, true)) writeNextAt()
    }

    /** AT 命令是否走 atCharacteristic（缺失时回落到 writeCharacteristic）；为 false 时走 writeCharacteristic。 */
    @Volatile internal var atOnCommandCharacteristic = true
    /**
     * Takes effect on the next AT write; a packet already in flight keeps its characteristic.
     */
    fun setAtOnCommandCharacteristic(onCommand: Boolean) {
        atOnCommandCharacteristic = onCommand
    }

    private fun atTargetCharacteristic(): BluetoothGattCharacteristic? =
        if (atOnCommandCharacteristic) {
            atCharacteristic ?: writeCharacteristic
        } else {
            writeCharacteristic
        }

    @SuppressLint("MissingPermission")
    private fun writeNextAt() {
        if (!atWriting.get()) return
        val activeGatt = gatt
        val characteristic = atTargetCharacteristic()
        // Without a link or a target the packet stays queued; completeGattSetup restarts the queue
        // once the link is ready.
        if (activeGatt == null || characteristic == null) {
            atWriting.set(false)
            return
        }

        val packet = synchronized(atQueueLock) { atQueue.pollFirst() } ?: run {
            atWriting.set(false)
            return
        }
        // Recorded before the write so onCharacteristicWrite can match the acknowledgement by
        // UUID.
        currentAtPacket = packet
        currentAtUuid = characteristic.uuid

        // 配网模式且特征支持 Write 时用带响应写入，否则用无响应写入。
        val props = characteristic.properties
        val writeType = if (provisioningMode && (props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }

        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activeGatt.writeCharacteristic(characteristic, packet, writeType) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                characteristic.writeType = writeType
                characteristic.value = packet
                activeGatt.writeCharacteristic(characteristic)
            }
        }
        Log.d("VelriTra-BLE", "AT write bytes=${packet.size} uuid=${characteristic.uuid} type=$writeType properties=$props submitted=$started")
        if (!started) {
            // 放回队首，300ms 后重试。
            synchronized(atQueueLock) { atQueue.addFirst(packet) }
            currentAtPacket = null
            currentAtUuid = null
            main.postDelayed({
                // The flag is cleared and then claimed again so this retry can take over; it
                // stayed true during the wait, so no other caller could start a competing write.
                atWriting.set(false)
                if (atWriting.compareAndSet(false, true)) writeNextAt()
            }, 300L)
        } else {
            // 写入回调可能丢失，350ms 后兜底结束本次写入。
            main.postDelayed({ finishAtWrite(packet) }, 350L)
        }
    }

    /**
     * Moves to the main looper and ignores a packet that is no longer current, so the callback and
     * the fallback timer for one packet release the writer only once. Example: the callback
     * finishes the packet at 40 ms, the next packet starts at 190 ms, and the 350 ms timer for the
     * first packet finds a different currentAtPacket and returns.
     */
    private fun finishAtWrite(packet: ByteArray) {
        main.post {
            if (currentAtPacket !== packet) return@post
            currentAtPacket = null
            currentAtUuid = null
            atWriting.set(false)
            main.postDelayed({
                if (atWriting.compareAndSet(false, true)) writeNextAt()
            }, 150L)
        }
    }

    /**
     * Starts writeNext only when data is queued and no write is in flight; repeated calls are
     * harmless.
     */
    private fun requestDataWrite() {
        // 退出透传不再排普通帧；但 writeNext 已在途时不打断，轮到它时检查标志收尾。
        if (exitingTransparent) return
        if (synchronized(queueLock) { queue.isEmpty() }) return
        if (writing.compareAndSet(false, true)) writeNext()
    }

    @SuppressLint("MissingPermission")
    private fun writeNext() {
        // A write that began before the exit may finish; the next call lands here and releases the
        // flag without sending.
        if (exitingTransparent) { writing.set(false); return }
        val characteristic = writeCharacteristic
        val currentGatt = gatt
        if (characteristic == null || currentGatt == null) {
            writing.set(false)
            return
        }
        val packet = synchronized(queueLock) { queue.pollFirst() }
        // After releasing the flag it checks again, because a send that queued data just after the
        // poll lost its compareAndSet and did not start a writer.
        if (packet == null) {
            writing.set(false)
            requestDataWrite()
            return
        }

        val properties = characteristic.properties
        // Data always uses acknowledged writes, so each packet waits for onCharacteristicWrite.
        val writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        currentDataPacket = packet
        currentDataUuid = characteristic.uuid
        Log.d("VelriTra-BLE", "write bytes=${packet.size} properties=$properties type=$writeType provisioning=$provisioningMode")

        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            currentGatt.writeCharacteristic(characteristic, packet, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                characteristic.writeType = writeType
                characteristic.value = packet
                currentGatt.writeCharacteristic(characteristic)
            }
        }
        if (!started) {
            Log.w("VelriTra-BLE", "write rejected type=$writeType bytes=${packet.size}")
            // 放回队首，稍后重试。
            synchronized(queueLock) { queue.addFirst(packet) }
            currentDataPacket = null; currentDataUuid = null
            // Retries no sooner than 30 ms, even when packetIntervalMs is 0.
            main.postDelayed({ writing.set(false); requestDataWrite() }, packetIntervalMs.coerceAtLeast(30L))
        }
    }

    /**
     * On a background thread, up to five attempts: wait (1.5 s the first time, 2 s after), send
     * AT+BLUFISEND=1 twice and the two GqProtocol frames through send, then watch lastDataAt for
     * 2.5 s. Any notification in that window ends the thread. The frames share the data queue, so
     * they are dropped during an exit.
     */
    private fun activateTransparentMode() {
        if (provisioningMode) return
        // 连接成功后重试激活透传，直到收到数据为止。
        if (activated) return
        activated = true
        Thread {
            for (attempt in 1..5) {
                try {
                    Thread.sleep(if (attempt == 1) 1_500L else 2_000L)
                    // The second attempt sends AT+RST first and waits another 2.5 s before the
                    // usual commands.
                    if (attempt == 2) {
                        // 第二次尝试前先软复位。
                        send("AT+RST\r\n".toByteArray(Charsets.US_ASCII))
                        Thread.sleep(2_500L)
                    }
                    send(GqProtocol.atBleSend)
                    Thread.sleep(150L)
                    send(GqProtocol.atBleSend)
                    Thread.sleep(50L)
                    send(GqProtocol.bleMode)
                    Thread.sleep(50L)
                    send(GqProtocol.queryModel)
                    lastDataAt = System.currentTimeMillis()
                    // 最多等待 2.5 秒；期间持续收到数据则视为激活成功。
                    var waited = 0
                    var seenAt: Long
                    while (true) {
                        val now = System.currentTimeMillis()
                        seenAt = lastDataAt
                        if (now - seenAt >= 2_500L || waited >= 2_500) break
                        Thread.sleep(100L)
                        waited += 100
                    }
                    // Example: the watch starts at t=0 and a notification lands at t=1.2 s; at
                    // about t=2.5 s, seenAt (1.2 s) is within the last 2.5 s, so activation stops.
                    // With no notification, seenAt stays at t=0 and the next attempt runs.
                    if (seenAt > System.currentTimeMillis() - 2_500L) return@Thread
                } catch (_: InterruptedException) {
                    // An interrupt ends the thread without further attempts.
                    return@Thread
                }
            }
        }.start()
    }

    @SuppressLint("MissingPermission")
    private fun requestGattMtu(activeGatt: BluetoothGatt): Boolean {
        if (mtuRequested) return false
        mtuRequested = true
        val requested = try { activeGatt.requestMtu(256) } catch (_: Exception) { false }
        Log.d("VelriTra-BLE", "request MTU 256 submitted=$requested")
        if (requested) main.postDelayed({ if (!descriptorReady && gatt === activeGatt) completeGattSetup(activeGatt) }, 2_000L)
        return requested
    }

    @SuppressLint("MissingPermission")
    private fun completeGattSetup(activeGatt: BluetoothGatt) {
        synchronized(descriptorQueue) {
            if (descriptorReady) return
            descriptorReady = true
            onStateChanged?.invoke("Connected to ${activeGatt.device?.name.orEmpty()}")
            activateTransparentMode()
            if (atWriting.compareAndSet(false, true)) writeNextAt()
        }
    }

    @SuppressLint("MissingPermission")
    private fun queueNotificationDescriptors(gatt: BluetoothGatt, primaryWrite: BluetoothGattCharacteristic) {
        val service = primaryWrite.service
        synchronized(descriptorQueue) {
            descriptorQueue.clear()
            for (characteristic in service.characteristics) {
                Log.d("VelriTra-BLE", "service=${service.uuid} characteristic=${characteristic.uuid} properties=${characteristic.properties}")
                val notify = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                val indicate = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                if (!notify && !indicate) continue
                // 0x2902 is the standard Client Characteristic Configuration descriptor;
                // characteristics without it are not subscribed.
                val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) ?: continue
                // Enables local delivery of the callbacks; the descriptor write below asks the
                // peripheral to start sending them.
                gatt.setCharacteristicNotification(characteristic, true)
                descriptorQueue.add(
                    descriptor to if (notify) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                )
            }
            if (descriptorQueue.isEmpty()) {
                // If the MTU request went out, onMtuChanged or its 2 s timer finishes setup;
                // otherwise the link is marked ready right here.
                if (!requestGattMtu(gatt)) {
                    onStateChanged?.invoke("Connected to ${gatt.device?.name.orEmpty()}")
                    descriptorReady = true
                    activateTransparentMode()
                    if (atWriting.compareAndSet(false, true)) writeNextAt()
                }
            } else {
                writeNextNotificationDescriptor(gatt)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun writeNextNotificationDescriptor(gatt: BluetoothGatt) {
        val item = synchronized(descriptorQueue) { descriptorQueue.pollFirst() } ?: return
        val (descriptor, value) = item
        Log.d("VelriTra-BLE", "subscribe character=${descriptor.characteristic.uuid} descriptor=${descriptor.uuid}")
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                descriptor.value = value
                gatt.writeDescriptor(descriptor)
            }
        }
        if (!started) {
            Log.w("VelriTra-BLE", "descriptor write rejected uuid=${descriptor.characteristic.uuid}")
            // Some vendor descriptors reject notifications. Keep the primary
            // transparent stream usable and continue as after a written one.
            continueDescriptorSetup(gatt)
        }
    }

    /** After a descriptor write: the next descriptor, or after the last one the MTU step and setup. */
    private fun continueDescriptorSetup(gatt: BluetoothGatt) {
        synchronized(descriptorQueue) {
            if (descriptorQueue.isNotEmpty()) writeNextNotificationDescriptor(gatt)
            else if (!requestGattMtu(gatt)) completeGattSetup(gatt)
        }
    }

    @SuppressLint("MissingPermission")
    private fun findCharacteristicPair(
        gatt: BluetoothGatt,
    ): Triple<BluetoothGattCharacteristic, BluetoothGattCharacteristic, BluetoothGattCharacteristic?>? {
        // In the first layout a single characteristic both takes writes and sends notifications.
        val knownPairs = listOf(
            CharacteristicIds("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", "0000ffe2-0000-1000-8000-00805f9b34fb"),
            CharacteristicIds("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb"),
            CharacteristicIds("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e", "6e400004-b5a3-f393-e0a9-e50e24dcca9e"),
        )
        for (ids in knownPairs) {
            val service = gatt.getService(UUID.fromString(ids.service)) ?: continue
            val write = service.getCharacteristic(UUID.fromString(ids.write)) ?: continue
            val notify = service.getCharacteristic(UUID.fromString(ids.notify)) ?: continue
            // When the listed AT characteristic is absent, any other writable characteristic
            // distinct from write and notify is used, or none.
            val at = service.getCharacteristic(UUID.fromString(ids.at))
                ?: service.characteristics.firstOrNull {
                    it.uuid != write.uuid && it.uuid != notify.uuid && (it.properties and
                        (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
                }
            return Triple(write, notify, at)
        }
        // These three services are never chosen by the generic fallback, even when they hold
        // writable characteristics.
        val skip = setOf("00001800-0000-1000-8000-00805f9b34fb", "00001801-0000-1000-8000-00805f9b34fb", "0000180a-0000-1000-8000-00805f9b34fb")
        for (service in gatt.services) {
            if (service.uuid.toString() in skip) continue
            // findWritable and findNotifying may return the same characteristic when it has both
            // properties.
            val write = service.findWritable() ?: continue
            val notify = service.findNotifying() ?: continue
            val at = service.characteristics.firstOrNull {
                it.uuid != write.uuid && it.uuid != notify.uuid && (it.properties and
                    (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
            }
            return Triple(write, notify, at)
        }
        return null
    }

    /**
     * Picks packetSize: the pack_mtu preference when pack_def is true, otherwise 244 for the
     * listed name prefixes and 20 for all others. The interval is pack_inter only when inter_def
     * is true. Example: pack_mtu "300" gives 244, "abc" gives 244 through the null fallback, and
     * an unlisted name gives 20, which onMtuChanged may later raise.
     */
    private fun applyOriginalPacketSettings(deviceName: String) {
        val prefs = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
        packetSize = if (prefs.getBoolean("pack_def", false)) {
            prefs.getString("pack_mtu", "244")?.toIntOrNull()?.coerceIn(1, 244) ?: 244
        } else if (deviceName.startsWith("RFstar") || deviceName.startsWith("WF24-BLE") ||
            deviceName.startsWith("WF28-BLE")) {
            244
        } else {
            20
        }
        packetIntervalMs = if (prefs.getBoolean("inter_def", false))
            prefs.getString("pack_inter", "0")?.toIntOrNull()?.coerceAtLeast(0)?.toLong() ?: 0L
        else 0L
    }

    /**
     * Returns the first characteristic that accepts either write type, in the service's own order.
     */
    private fun BluetoothGattService.findWritable(): BluetoothGattCharacteristic? =
        characteristics.firstOrNull {
            (it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
        }

    /**
     * Only notify counts here; a characteristic that only indicates is never picked as the notify
     * side, though queueNotificationDescriptors still subscribes it.
     */
    private fun BluetoothGattService.findNotifying(): BluetoothGattCharacteristic? =
        characteristics.firstOrNull { (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 }

    /**
     * Logs each notification twice, as escaped text and as hex. DOT_MATCHES_ALL lets .* run across
     * line breaks, so everything from AT+CWJAP= or AT+MQTTLONGPASSWORD= to the end of the payload
     * is masked, and the hex line is withheld too. In the text line, bytes outside printable ASCII
     * show as '.', and CR and LF show as \r and \n.
     */
    private fun logNotification(value: ByteArray) {
        // Wi‑Fi 与 MQTT 密码在诊断日志中脱敏。
        val text = String(value, Charsets.US_ASCII)
        val redacted = text
            .replace(Regex("AT\\+CWJAP=.*", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "AT+CWJAP=<redacted>")
            .replace(Regex("AT\\+MQTTLONGPASSWORD=.*", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "AT+MQTTLONGPASSWORD=<redacted>")
        val rendered = redacted
            .map { c ->
                when {
                    c == '\r' -> "\\r"
                    c == '\n' -> "\\n"
                    c.code in 32..126 -> c
                    else -> '.'
                }
            }.joinToString("")
        Log.d("VelriTra-BLE", "notify text=$rendered")
        // 已脱敏的内容不再以十六进制输出原始字节。
        val hex = if (redacted == text) value.joinToString("") { "%02X".format(it.toInt() and 0xFF) } else "<redacted>"
        Log.d("VelriTra-BLE", "notify hex=$hex")
    }

    /**
     * Matches names case-insensitively, and a device with no name never matches; nothing here
     * removes duplicates, so each matching result is reported again.
     */
    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // 仅上报名称以 WF24-BLE 或 BT24-BLE 开头的设备。
            val device = result.device ?: return
            // runCatching covers a name read that throws, and orEmpty covers a null name.
            val name = runCatching { device.name }.getOrDefault("").orEmpty()
            val normalized = name.uppercase()
            if (normalized.startsWith("WF24-BLE") || normalized.startsWith("BT24-BLE")) {
                onDevice?.invoke(ScanDevice(name, device.address, result.rssi))
            }
        }
    }

    /**
     * Drives the setup chain from connection through service discovery, descriptor writes and MTU
     * to completeGattSetup. These callbacks arrive on a Bluetooth binder thread rather than the
     * main looper, which is why the queues are locked and retries are posted to main.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            Log.d("VelriTra-BLE", "connection state=$newState status=$status device=${g.device?.address.orEmpty()} provisioning=$provisioningMode")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered again on every connect, and onServicesDiscovered
                // replaces the cached characteristic fields.
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop clears readiness but keeps gatt and the queues; only disconnect closes
                // the client and clears them.
                descriptorReady = false
                // 通知上层连接已断开。
                onStateChanged?.invoke("Disconnected")
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            Log.d("VelriTra-BLE", "descriptor callback uuid=${descriptor.uuid} status=$status")
            continueDescriptorSetup(g)
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt?, mtu: Int, status: Int) {
            val activeGatt = g ?: return
            this@OriginalBleTransport.mtu = mtu.coerceAtLeast(23)
            if (packetSize == 20) packetSize = (mtu - 3).coerceIn(20, 244)
            Log.d("VelriTra-BLE", "mtu callback value=$mtu status=$status")
            completeGattSetup(activeGatt)
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onStateChanged?.invoke("Service discovery failed")
                return
            }
            val pair = findCharacteristicPair(g)
            if (pair == null) {
                onStateChanged?.invoke("No writable/notifying characteristic found")
                return
            }
            val (write, notify, at) = pair
            Log.d("VelriTra-BLE", "characteristics write=${write.uuid} properties=${write.properties} notify=${notify.uuid} at=${at?.uuid ?: "fallback"}")
            writeCharacteristic = write
            notifyCharacteristic = notify
            atCharacteristic = at
            queueNotificationDescriptors(g, write)
        }

        // Routes the acknowledgement. An AT packet in flight on the same UUID is finished, and
        // requeued first on failure. Otherwise a data packet in flight is requeued on failure, and
        // the next data write follows after packetIntervalMs. The write and AT characteristics can
        // be the same, so an AT write in flight claims a matching callback first.
        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            Log.d("VelriTra-BLE", "write callback uuid=${characteristic.uuid} status=$status")
            if (currentAtPacket != null && characteristic.uuid == currentAtUuid) {
                val packet = currentAtPacket ?: return
                val command = String(packet, Charsets.US_ASCII)
                // A failed AT+RESTORE or AT+SIMPLEMODE is not retried; any other failed command
                // goes back to the head of the queue.
                if (status != BluetoothGatt.GATT_SUCCESS &&
                    !command.startsWith("AT+RESTORE") && !command.startsWith("AT+SIMPLEMODE")) {
                    synchronized(atQueueLock) { atQueue.addFirst(packet) }
                }
                finishAtWrite(packet)
                return
            }
            if (currentDataPacket != null && characteristic.uuid == currentDataUuid) {
                val packet = currentDataPacket ?: return
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    synchronized(queueLock) { queue.addFirst(packet) }
                }
                currentDataPacket = null
                currentDataUuid = null
                // Example: with packetIntervalMs 20, the next packet starts about 20 ms after this
                // acknowledgement.
                main.postDelayed({ writing.set(false); requestDataWrite() }, packetIntervalMs)
                return
            }
            // 回调与当前包不匹配时也推进数据队列。
            main.postDelayed({ writing.set(false); requestDataWrite() }, packetIntervalMs)
        }

        // Every notification refreshes lastDataAt for the activation thread and is checked for OK
        // for any pending exit probe before it reaches the listeners.
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            lastDataAt = System.currentTimeMillis()
            Log.d("VelriTra-BLE", "notify bytes=${value.size}")
            logNotification(value)
            notifyAtAck(value)
            onRawData?.invoke(value)
            if (value.isNotEmpty()) onData?.invoke(value)
        }

        @Deprecated("Used on Android versions before API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val value = characteristic.value ?: return
            lastDataAt = System.currentTimeMillis()
            Log.d("VelriTra-BLE", "notify bytes=${value.size}")
            logNotification(value)
            notifyAtAck(value)
            onRawData?.invoke(value)
            if (value.isNotEmpty()) onData?.invoke(value)
        }
    }
}
