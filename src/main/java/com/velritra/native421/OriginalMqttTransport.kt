/*
 * Keeps one MQTT connection to the broker named by PianoNetworkConfig, either as a host session
 * tied to a MAC address and random suffix or as a social-only session tied to an app identity.
 * Each connect or disconnect bumps sessionGeneration and replaces the client, and every callback
 * and listener captures its own client and generation, so isCurrentSession can drop events from
 * replaced clients. After connecting, the class subscribes to control and social topics and then
 * watches presence messages. When the bound host reports online, a timed handshake group is posted
 * on the main-looper Handler and retried until a state frame arrives on the receive topic.
 * Failures and lost links schedule one reconnect that reruns whichever mode was last active, and
 * results reach callers through the nullable callback properties, which may fire on MQTT or worker
 * threads as well as the main thread.
 */
package com.velritra.native421

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The context is used for shared preferences, which are always read from the "velritra" file, and
 * for loading the network configuration.
 */
class OriginalMqttTransport(private val context: Context) {
    /**
     * Swapped only under connectGuard and compared by reference in isCurrentSession, so callbacks
     * of a replaced client stop matching as soon as this changes.
     */
    @Volatile
    private var client: MqttAsyncClient? = null

    /**
     * True only between connectComplete of the current client and a loss, failure or disconnect;
     * send, publishSocial and resubscribe do nothing while it is false.
     */
    @Volatile
    private var connected = false
    /**
     * Guards the swap of client and sessionGeneration; the presence map is guarded by the instance
     * monitor instead, so the two locks protect different state.
     */
    private val connectGuard = Any()

    /**
     * Set when a connect thread is started and cleared on completion or failure; while true it
     * blocks a second social connect and any reconnect scheduling.
     */
    @Volatile
    private var connecting = false

    /**
     * Whether the bound host last reported itself connected on its presence topic, which is
     * separate from connected, the state of the broker link.
     */
    @Volatile
    private var online = false

    /**
     * Stops repeated online presence messages from restarting the handshake until the host goes
     * offline or the session is reset.
     */
    @Volatile
    private var onlineHandshakeSent = false

    /**
     * Set once a state frame arrives on receiveTopic, which stops all pending handshake retries.
     */
    @Volatile
    private var onlineHandshakeConfirmed = false

    /**
     * Incremented whenever a handshake must be abandoned; delayed handshake runnables capture the
     * value and do nothing once it has moved on, so if the host comes online at sequence 4 and
     * goes offline, bumping it to 5, the queued sends for 4 are skipped.
     */
    @Volatile
    private var onlineHandshakeSequence = 0

    /**
     * Chooses host mode or social-only mode for subscriptions, state messages and the path
     * reconnectAction takes.
     */
    @Volatile
    private var hostSession = false

    /**
     * Bumped by connect, connectSocialOnly and disconnect; a connect worker that finds it changed
     * closes its new client instead of installing it.
     */
    @Volatile
    private var sessionGeneration = 0

    /**
     * Keeps scheduleReconnect from queueing reconnectAction a second time.
     */
    @Volatile
    private var reconnectScheduled = false

    /**
     * Passed to CommTiming.reconnectDelay; reset after 3 seconds of stable connection, when the
     * host comes online, or on disconnect.
     */
    @Volatile
    private var reconnectAttempt = 0

    /**
     * Trimmed, upper-cased host address, part of all three host topic names.
     */
    @Volatile
    private var mac = ""

    @Volatile
    private var random = ""

    @Volatile
    private var deviceName = ""

    /**
     * Remembered so reconnectAction can reopen a social-only session.
     */
    @Volatile
    private var appIdentity = ""

    /**
     * Set before the connect attempt is known to succeed, so it can name a client that never
     * connected.
     */
    @Volatile
    private var activeClientId = ""

    /**
     * Receives every payload from receiveTopic, including the frames that confirm the handshake.
     */
    var onData: ((ByteArray) -> Unit)? = null

    /**
     * Receives messages on every topic other than presence topics and receiveTopic; a null topic
     * is passed as an empty string.
     */
    var onSocialData: ((String, ByteArray) -> Unit)? = null

    var onLog: ((String) -> Unit)? = null

    var onOnlineChanged: ((Boolean) -> Unit)? = null

    /**
     * Called with the upper-cased host address from the presence topic and its new state;
     * connectionLost reports every host that was online as false.
     */
    var onHostPresenceChanged: ((String, Boolean) -> Unit)? = null

    var onSocialStateChanged: ((Boolean) -> Unit)? = null
    var onStateChanged: ((String) -> Unit)? = null

    /**
     * Insertion-ordered and replaced as a whole by configureSocial.
     */
    private val socialTopics = linkedSetOf<String>()

    /**
     * Each address is stored under both its colon form and its colon-free form, so a lookup works
     * with either spelling.
     */
    private val hostOnlineStates = linkedMapOf<String, Boolean>()

    /**
     * Returns a copy, so the caller's map does not change with later presence updates.
     */
    @Synchronized
    fun hostOnlineStates(): Map<String, Boolean> = hostOnlineStates.toMap()

    /**
     * Every delayed action is posted here, so removeCallbacksAndMessages(null) cancels pending
     * handshake frames, status requests and the reconnect all at once.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Runs on the main thread and does nothing if a link is already open or in progress. Host mode
     * needs both mac and random; otherwise a saved app identity starts a social-only connect, and
     * with neither, nothing is retried.
     */
    private val reconnectAction = Runnable {
        reconnectScheduled = false
        if (!connected && !connecting) {
            if (hostSession && mac.isNotBlank() && random.isNotBlank()) {
                // The count rises before connecting, so if this attempt fails, scheduleReconnect
                // computes its delay from the higher count.
                reconnectAttempt += 1
                ensureConnected(mac, deviceName, random)
            } else if (appIdentity.isNotBlank()) {
                reconnectAttempt += 1
                connectSocialOnly(appIdentity)
            }
        }
    }

    val isConnected: Boolean get() = connected
    val isConnecting: Boolean get() = connecting
    val isOnline: Boolean get() = online
    val isHostSession: Boolean get() = hostSession
    val clientId: String get() = activeClientId
    /**
     * For "aa:bb:cc:dd:ee:ff" the key "AA:BB:CC:DD:EE:FF" is checked first, then "AABBCCDDEEFF";
     * unknown hosts count as offline.
     */
    @Synchronized
    fun isHostOnline(macAddress: String): Boolean {
        val normalized = macAddress.trim().uppercase()
        return hostOnlineStates[normalized] == true ||
            hostOnlineStates[normalized.replace(":", "")] == true
    }

    /**
     * All three topics are built from the current mac and random, so they change as soon as
     * connect rewrites those fields.
     */
    private val appTopic: String get() = "SJZT$mac$random"
    private val receiveTopic: String get() = "WFZT$mac$random"
    private val presenceTopic: String get() = "WFZXWFID$mac"
    /**
     * Used only as a fallback in the connected log line when the callback gives no server URI.
     */
    private val broker: String get() = PianoNetworkConfig.serverUri(context)

    fun ensureConnected(macAddress: String, name: String, randomSuffix: String) {
        connect(macAddress, name, randomSuffix)
    }

    /**
     * Starts a host session: it swaps state under the lock, closes the old client, then creates
     * and connects a fresh client on a worker thread.
     */
    fun connect(macAddress: String, name: String, randomSuffix: String) {
        val address = macAddress.trim().uppercase()
        Log.d("VelriTra-MQTT", "host connect requested mac=$address random=$randomSuffix")
        val oldClient: MqttAsyncClient?
        val generation: Int
        synchronized(connectGuard) {
            // Calling again for the same host while connected or connecting does nothing; any
            // other call tears down the current session, including a social-only one.
            if (hostSession && mac.equals(address, true) && random == randomSuffix &&
                (connected || connecting)
            ) return
            oldClient = client
            client = null
            // The new generation makes the old client's callbacks stale before that client is
            // closed, so its connectionLost cannot schedule a reconnect.
            generation = ++sessionGeneration
            connecting = true
            connected = false
            online = false
            onlineHandshakeSent = false
            onlineHandshakeConfirmed = false
            onlineHandshakeSequence++
            reconnectScheduled = false
            main.removeCallbacks(reconnectAction)
            // Clears every pending runnable on the handler, including handshake sends queued for
            // the previous host.
            main.removeCallbacksAndMessages(null)
            mac = address
            // A blank name falls back to the address.
            deviceName = name.ifBlank { address }
            random = randomSuffix
            hostSession = true
        }
        // Closed outside the lock because a forcible disconnect can block for up to its timeouts.
        closeSession(oldClient)
        // An empty mac or random stops here with connecting cleared; no client is created and no
        // reconnect is scheduled.
        if (mac.isEmpty() || random.isEmpty()) {
            connecting = false
            onStateChanged?.invoke("Incomplete network device parameters")
            return
        }
        onStateChanged?.invoke("Connecting to the network device\u2026")
        // Preference reads, configuration loading and client creation run off the calling thread.
        Thread {
            try {
                val config = PianoNetworkConfig.config(context)
                // On first use a device id of "PAD" plus the first 12 hex digits of a random UUID
                // is generated and stored, so later connects reuse it.
                val deviceId = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
                    .getString("设备ID", "")
                    .orEmpty()
                    .ifEmpty {
                        "PAD" + UUID.randomUUID().toString().replace("-", "").take(12).also {
                            context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
                                .edit().putString("设备ID", it).apply()
                        }
                    }
                val clientId = clientIdFor(deviceId)
                activeClientId = clientId
                val nextClient = MqttAsyncClient(
                    PianoNetworkConfig.serverUri(config),
                    clientId,
                    MemoryPersistence()
                )
                // The callback is set before connect so that connectComplete sees this generation.
                nextClient.setCallback(callbackFor(nextClient, generation))
                synchronized(connectGuard) {
                    // If another connect or a disconnect happened while this thread built the
                    // client, the new client is closed and never installed.
                    if (generation != sessionGeneration) {
                        closeSession(nextClient)
                        return@Thread
                    }
                    client = nextClient
                }
                // Automatic reconnect is off because scheduleReconnect handles retries; the
                // connect times out after 6 seconds and keepalive is 20 seconds.
                val options = MqttConnectOptions().apply {
                    isCleanSession = true
                    isAutomaticReconnect = false
                    connectionTimeout = CommTiming.MQTT_CONNECT_TIMEOUT_SECONDS
                    keepAliveInterval = CommTiming.MQTT_KEEP_ALIVE_SECONDS
                    userName = config.appUsername
                    password = config.appPassword.toCharArray()
                }
                NetworkConfigLog.record(
                    context,
                    "app_connect",
                    config,
                    "clientId=$clientId device=$mac"
                )
                // Success is handled by the callback's connectComplete rather than by the
                // listener, whose onSuccess does nothing; failure goes through
                // handleConnectFailure.
                nextClient.connect(options, null, connectListener(nextClient, generation))
            } catch (e: Exception) {
                // Passing null makes handleConnectFailure check only the generation, since no
                // client may have been installed yet.
                handleConnectFailure(null, generation, e)
            }
        }.start()
    }

    /**
     * Opens a session that carries only social topics. If a link is already open in either mode,
     * it just adds the social subscriptions to it, and host state is left untouched.
     */
    fun connectSocialOnly(appId: String) {
        Log.d("VelriTra-MQTT", "social connect requested appId=$appId")
        if (connected) {
            subscribeSocialTopics()
            onSocialStateChanged?.invoke(true)
            return
        }
        val oldClient: MqttAsyncClient?
        val generation: Int
        synchronized(connectGuard) {
            // A connect already in progress wins, even one for a host session.
            if (connecting) return
            oldClient = client
            client = null
            generation = ++sessionGeneration
            connecting = true
            connected = false
            online = false
            reconnectScheduled = false
            main.removeCallbacks(reconnectAction)
            // With hostSession false, reconnectAction takes the social path.
            hostSession = false
            appIdentity = appId
        }
        closeSession(oldClient)
        Thread {
            try {
                val config = PianoNetworkConfig.config(context)
                // Falls back to appId when no device id is stored or it is blank, without storing
                // anything.
                val deviceId = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
                    .getString("设备ID", appId)
                    .orEmpty()
                    .ifBlank { appId }
                val clientId = clientIdFor(deviceId)
                activeClientId = clientId
                val nextClient = MqttAsyncClient(
                    PianoNetworkConfig.serverUri(config),
                    clientId,
                    MemoryPersistence()
                )
                nextClient.setCallback(callbackFor(nextClient, generation))
                synchronized(connectGuard) {
                    if (generation != sessionGeneration) {
                        closeSession(nextClient)
                        return@Thread
                    }
                    client = nextClient
                }
                val options = MqttConnectOptions().apply {
                    isCleanSession = true
                    isAutomaticReconnect = false
                    connectionTimeout = CommTiming.MQTT_CONNECT_TIMEOUT_SECONDS
                    keepAliveInterval = CommTiming.MQTT_KEEP_ALIVE_SECONDS
                    userName = config.appUsername
                    password = config.appPassword.toCharArray()
                }
                nextClient.connect(options, null, connectListener(nextClient, generation))
            } catch (e: Exception) {
                handleConnectFailure(null, generation, e)
            }
        }.start()
    }

    /**
     * Subscribes at once when connected; otherwise connectComplete subscribes later using this
     * set.
     */
    fun configureSocial(topics: Collection<String>) {
        synchronized(socialTopics) { socialTopics.clear(); socialTopics.addAll(topics) }
        if (connected) subscribeSocialTopics()
    }

    /**
     * Returns false when not connected or when publish throws. A qos of 5 is clamped to 2 and -1
     * to 0.
     */
    fun publishSocial(topic: String, payload: ByteArray, qos: Int, retained: Boolean): Boolean {
        val mqtt = client
        if (!connected || mqtt == null) return false
        return runCatching {
            mqtt.publish(topic, MqttMessage(payload).apply {
                this.qos = qos.coerceIn(0, 2)
                isRetained = retained
            })
        }.onFailure { e ->
            onLog?.invoke("Social message send failed: ${e.message}")
        }.isSuccess
    }

    /**
     * Publishes to appTopic at qos 0, not retained, and returns whether publish returned without
     * throwing.
     */
    fun send(data: ByteArray): Boolean {
        val mqtt = client
        if (!connected || mqtt == null) return false
        // Refuses only when neither a host session nor a mac is present, so a social session with
        // a remembered mac still publishes to that host's topic.
        if (!hostSession && mac.isBlank()) return false
        return try {
            Log.d("VelriTra-MQTT", "publish topic=$appTopic hex=${data.toHex()}")
            mqtt.publish(appTopic, MqttMessage(data).apply {
                qos = 0
                isRetained = false
            })
            true
        } catch (e: Exception) {
            onLog?.invoke("MQTT send failed: ${e.message}")
            false
        }
    }

    fun sendAscii(text: String): Boolean = send(text.toByteArray(Charsets.US_ASCII))

    /**
     * Reuses the last host parameters; if already connected to that host, connect returns at once.
     */
    fun reconnect() {
        if (mac.isNotBlank() && random.isNotBlank()) ensureConnected(mac, deviceName, random)
        else onStateChanged?.invoke("Incomplete network device parameters")
    }

    /**
     * Subscribe errors are reported through onLog rather than thrown.
     */
    fun resubscribe() {
        if (!connected || client == null) return
        try {
            subscribeControlTopics()
            subscribeSocialTopics()
        } catch (e: Exception) {
            onLog?.invoke("MQTT re-subscribe failed: ${e.message}")
        }
    }

    /**
     * Bumping the generation makes the closed client's callbacks stale, so its loss neither
     * changes state nor schedules a reconnect. silent suppresses only the state message; the
     * social-state callback still fires.
     */
    fun disconnect(silent: Boolean = false) {
        val oldClient: MqttAsyncClient?
        synchronized(connectGuard) {
            connecting = false
            connected = false
            online = false
            onlineHandshakeSent = false
            onlineHandshakeConfirmed = false
            onlineHandshakeSequence++
            sessionGeneration++
            reconnectScheduled = false
            reconnectAttempt = 0
            oldClient = client
            client = null
        }
        onSocialStateChanged?.invoke(false)
        main.removeCallbacks(reconnectAction)
        main.removeCallbacksAndMessages(null)
        closeSession(oldClient)
        if (!silent) onStateChanged?.invoke("Network disconnected")
    }

    /**
     * Every method first checks that session and generation are still current, so events from a
     * replaced client are ignored.
     */
    private fun callbackFor(session: MqttAsyncClient, generation: Int): MqttCallbackExtended =
        object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                if (!isCurrentSession(session, generation)) return
                connecting = false
                connected = true
                reconnectScheduled = false
                main.removeCallbacks(reconnectAction)
                onLog?.invoke("MQTT connected ${serverURI ?: broker}")
                Log.d("VelriTra-MQTT", "connected reconnect=$reconnect")
                onSocialStateChanged?.invoke(true)
                onStateChanged?.invoke(
                    if (hostSession) "Server connected, waiting for the piano host to come online"
                    else "App social service connected"
                )
                // Checked again because the callbacks above run outside code that may have
                // disconnected or reconnected.
                if (isCurrentSession(session, generation) && connected) {
                    try {
                        if (hostSession) subscribeControlTopics()
                        subscribeSocialTopics()
                        // Asks for host status 150 ms after subscribing, again only if the session
                        // is still current.
                        if (hostSession) main.postDelayed({
                            if (isCurrentSession(session, generation) && connected) {
                                send(GqProtocol.requestStatus)
                            }
                        }, CommTiming.STATUS_REQUEST_AFTER_SUBSCRIBE_MS)
                    } catch (e: Exception) {
                        handleConnectFailure(session, generation, e)
                    }
                }
                // The attempt count resets only if the same session stays connected for 3 seconds,
                // so a link that drops right away keeps its count.
                main.postDelayed({
                    if (isCurrentSession(session, generation) && connected) reconnectAttempt = 0
                }, CommTiming.RECONNECT_STABLE_MS)
            }

            override fun connectionLost(cause: Throwable?) {
                if (!isCurrentSession(session, generation)) return
                connecting = false
                connected = false
                onSocialStateChanged?.invoke(false)
                online = false
                // Hosts that were online are snapshotted under the lock and every entry is set to
                // false; the callbacks run after the lock is released.
                val offlineHosts = synchronized(this@OriginalMqttTransport) {
                    val offlineHosts = hostOnlineStates
                        .filterValues { it }
                        .keys
                        .toList()
                    hostOnlineStates.keys.forEach { hostOnlineStates[it] = false }
                    offlineHosts
                }
                offlineHosts.forEach { onHostPresenceChanged?.invoke(it, false) }
                onlineHandshakeSent = false
                onlineHandshakeConfirmed = false
                onlineHandshakeSequence++
                main.removeCallbacksAndMessages(null)
                Log.w("VelriTra-MQTT", "connection lost: ${cause?.message}")
                onOnlineChanged?.invoke(false)
                onStateChanged?.invoke("Network disconnected")
                scheduleReconnect()
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                if (!isCurrentSession(session, generation)) return
                val payload = message?.payload ?: return
                // Presence payloads are text; only exactly "client.connected" means online, and
                // any other text marks the host offline.
                if (topic != null && topic.startsWith("WFZXWFID")) {
                    val text = payload.toString(Charsets.UTF_8)
                    val host = topic.removePrefix("WFZXWFID").uppercase()
                    val hostCompact = host.replace(":", "")
                    val isOnline = text == "client.connected"
                    synchronized(this@OriginalMqttTransport) {
                        hostOnlineStates[host] = isOnline
                        hostOnlineStates[hostCompact] = isOnline
                    }
                    onHostPresenceChanged?.invoke(host, isOnline)
                    Log.d("VelriTra-MQTT", "presence host=$host value=$text")
                    // Every host's state is recorded and reported, but only the bound host drives
                    // online and the handshake, compared without colons and ignoring case.
                    if (!hostCompact.equals(mac.replace(":", ""), true)) return
                    online = isOnline
                    onOnlineChanged?.invoke(online)
                    if (online) {
                        reconnectAttempt = 0
                        // Further online messages after the handshake was sent change nothing
                        // else.
                        if (onlineHandshakeSent) return
                        onlineHandshakeSent = true
                        onlineHandshakeConfirmed = false
                        onlineHandshakeSequence++
                        val sequence = onlineHandshakeSequence
                        onStateChanged?.invoke("Connected to $deviceName")
                        deliverOnlineHandshake(sequence)
                    } else {
                        onlineHandshakeSent = false
                        onlineHandshakeConfirmed = false
                        onlineHandshakeSequence++
                        main.removeCallbacksAndMessages(null)
                        onStateChanged?.invoke("Device disconnected")
                    }
                } else if (topic == receiveTopic) {
                    // Only protocol state replies confirm the handshake; other frames keep retries running.
                    if (payload.containsStateFrame()) onlineHandshakeConfirmed = true
                    // The log line shows the accumulated confirmation flag, not whether this
                    // particular frame was a state frame.
                    Log.d("VelriTra-MQTT", "data=${payload.size} hex=${payload.toHex()} stateFrame=$onlineHandshakeConfirmed")
                    onData?.invoke(payload)
                } else {
                    onSocialData?.invoke(topic ?: "", payload)
                }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
        }

    /**
     * Connect success is handled in connectComplete; only failure is routed from here.
     */
    private fun connectListener(session: MqttAsyncClient, generation: Int): IMqttActionListener =
        object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) = Unit
            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                handleConnectFailure(session, generation, exception)
            }
        }

    /**
     * Ignores failures from a stale generation or from a client other than the current one; a null
     * mqtt skips the client check. Otherwise it resets all link and handshake state, reports
     * failure, and schedules a reconnect.
     */
    private fun handleConnectFailure(
        mqtt: MqttAsyncClient?,
        generation: Int,
        error: Throwable?
    ) {
        synchronized(connectGuard) {
            if (generation != sessionGeneration || (client != mqtt && mqtt != null)) return
            connecting = false
            connected = false
            online = false
            onlineHandshakeSent = false
            onlineHandshakeConfirmed = false
            onlineHandshakeSequence++
        }
        val mode = if (hostSession) "host connect failed" else "social-only connect failed"
        Log.e(
            "VelriTra-MQTT",
            "$mode: ${error?.javaClass?.simpleName}: ${error?.message}",
            error
        )
        onSocialStateChanged?.invoke(false)
        onOnlineChanged?.invoke(false)
        onStateChanged?.invoke(
            if (hostSession) {
                "Network connection failed: ${error?.message ?: "Connection interrupted"}"
            } else {
                "App social connection failed: ${error?.message ?: "Connection interrupted"}"
            }
        )
        scheduleReconnect()
    }

    /**
     * Posts reconnectAction at most once, and not while connected or connecting, with a delay
     * chosen by CommTiming from the current attempt count.
     */
    private fun scheduleReconnect() {
        val shouldSchedule = synchronized(connectGuard) {
            if (reconnectScheduled || connected || connecting) false
            else {
                reconnectScheduled = true
                true
            }
        }
        if (!shouldSchedule) return
        val delay = CommTiming.reconnectDelay(reconnectAttempt)
        main.postDelayed(reconnectAction, delay)
    }

    /**
     * Both must match: the generation alone does not rule out a client installed by a worker from
     * an earlier session, and the client alone does not rule out a session that was torn down.
     */
    private fun isCurrentSession(session: MqttAsyncClient?, generation: Int): Boolean =
        generation == sessionGeneration && client == session

    /**
     * The suffix is 8 upper-case hex digits, stored on first use and reused afterwards, so device
     * "PADABC" gives a client id such as "SJIDPADABC_1A2B3C4D".
     */
    private fun clientIdFor(deviceId: String): String {
        val preferences = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
        val suffix = preferences.getString("MQTT客户端会话后缀", "").orEmpty().ifBlank {
            UUID.randomUUID().toString()
                .replace("-", "")
                .take(8)
                .uppercase()
                .also { preferences.edit().putString("MQTT客户端会话后缀", it).apply() }
        }
        return "SJID$deviceId" + "_" + suffix
    }

    /**
     * Any error while disconnecting or closing is swallowed; a connected client is forcibly
     * disconnected with 100 ms quiesce and disconnect timeouts before close.
     */
    private fun closeSession(session: MqttAsyncClient?) {
        if (session == null) return
        runCatching {
            if (session.isConnected) session.disconnectForcibly(100, 100)
        }
        runCatching { session.close() }
    }

    /**
     * Sends the first group at once and starts the retry chain, unless the host went offline or
     * the sequence changed meanwhile.
     */
    private fun deliverOnlineHandshake(sequence: Int) {
        if (!online || sequence != onlineHandshakeSequence) return
        sendHandshakeGroup(sequence)
        scheduleHandshakeRetry(sequence, 1)
    }

    /**
     * Each frame carries its own delay and is checked against online and sequence when it fires.
     * The date and time go out at 400 ms and are also saved as formatted text in preferences, then
     * status and alarm requests follow 120 ms later, about 520 ms after the start.
     */
    private fun sendHandshakeGroup(sequence: Int) {
        // Handshake frames on their own delays, then host date/time, then status and alarm requests.
        OriginalOnlineHandshake.frames(mac, random).forEach { frame ->
            main.postDelayed({
                if (online && sequence == onlineHandshakeSequence) send(frame.data)
            }, frame.delayMs)
        }
        main.postDelayed({
            if (online && sequence == onlineHandshakeSequence) {
                val hostTime = Calendar.getInstance()
                send(GqProtocol.dateTime(hostTime))
                context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
                    .edit()
                    .putString(
                        "主机时间",
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            .format(hostTime.time)
                    )
                    .apply()
                main.postDelayed({
                    if (online && sequence == onlineHandshakeSequence) {
                        Log.d("VelriTra-MQTT", "online status request 004751CB+F2 seq=$sequence")
                        send(GqProtocol.requestStatus)
                        send(GqProtocol.requestAlarm)
                    }
                }, 120L)
            }
        }, 400L)
    }

    /**
     * Scans for a 0x7E byte whose value two positions later is one of four codes; for bytes 7E 01
     * 34 the match is at index 0, and arrays shorter than three bytes never match.
     */
    private fun ByteArray.containsStateFrame(): Boolean {
        var index = 0
        while (index + 2 < size) {
            if ((this[index].toInt() and 0xFF) == 0x7E) {
                when (this[index + 2].toInt() and 0xFF) {
                    0x34, 0x36, 0x61, 0x62 -> return true
                }
            }
            index += 1
        }
        return false
    }

    /**
     * Each retry fires 3 seconds after the previous one, so up to 10 retries cover about 30
     * seconds. A retry resends the handshake frames and, 400 ms later, a status request, but not
     * the date, time or alarm request; the chain ends once the handshake is confirmed, the host
     * goes offline or the sequence changes.
     */
    private fun scheduleHandshakeRetry(sequence: Int, attempt: Int) {
        if (attempt > 10) return
        main.postDelayed({
            if (!online || sequence != onlineHandshakeSequence) return@postDelayed
            if (onlineHandshakeConfirmed) return@postDelayed
            Log.d("VelriTra-MQTT", "handshake retry $sequence attempt=$attempt (no data frame yet)")
            OriginalOnlineHandshake.frames(mac, random).forEach { frame ->
                main.postDelayed({
                    if (
                        online && sequence == onlineHandshakeSequence &&
                        !onlineHandshakeConfirmed
                    ) send(frame.data)
                }, frame.delayMs)
            }
            main.postDelayed({
                if (
                    online && sequence == onlineHandshakeSequence &&
                    !onlineHandshakeConfirmed
                ) {
                    Log.d("VelriTra-MQTT", "handshake retry status request seq=$sequence attempt=$attempt")
                    send(GqProtocol.requestStatus)
                }
            }, ONLINE_STATUS_REQUEST_MS)
            scheduleHandshakeRetry(sequence, attempt + 1)
        }, 3000L)
    }

    /**
     * Subscribes to receiveTopic and all presence topics at qos 2, all in one request.
     */
    private fun subscribeControlTopics() {
        val mqtt = client ?: return
        if (!hostSession || receiveTopic.isBlank()) return
        val topics = linkedSetOf(receiveTopic).apply { addAll(presenceTopics()) }
        mqtt.subscribe(
            topics.toTypedArray(),
            IntArray(topics.size) { 2 },
            null,
            subscribeListener("control")
        )
    }

    /**
     * Collects the bound mac plus every stored network device address, so presence is tracked for
     * all known hosts. "AA:BB" yields both "WFZXWFIDAA:BB" and "WFZXWFIDAABB".
     */
    private fun presenceTopics(): List<String> {
        val hosts = linkedSetOf<String>()
        mac.takeIf(String::isNotBlank)?.let(hosts::add)
        DeviceProfileStore(
            context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
        ).network().forEach { device ->
            if (device.address.isNotBlank()) hosts.add(device.address.uppercase())
        }
        return hosts.flatMap {
            listOf("WFZXWFID$it", "WFZXWFID${it.replace(":", "")}")
        }.distinct()
    }

    /**
     * Social topics use qos 1; an empty set still reports the current social state.
     */
    private fun subscribeSocialTopics() {
        val mqtt = client ?: return
        val topics = synchronized(socialTopics) { socialTopics.toList() }
        if (topics.isEmpty()) {
            onSocialStateChanged?.invoke(connected)
            return
        }
        mqtt.subscribe(topics.toTypedArray(), IntArray(topics.size) { 1 }, null, subscribeListener("social"))
        onSocialStateChanged?.invoke(connected)
    }

    /**
     * Results are only logged; a failed subscribe is not retried.
     */
    private fun subscribeListener(label: String): IMqttActionListener =
        object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                Log.d("VelriTra-MQTT", "subscribe $label ok")
                onLog?.invoke("MQTT subscribe $label ok")
            }
            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.w("VelriTra-MQTT", "subscribe $label failed", exception)
                onLog?.invoke("MQTT subscribe $label failed: ${exception?.message}")
            }
        }

    /**
     * Each byte becomes two upper-case hex digits, so -1 becomes "FF".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }

    companion object {
        const val APP_USER = "APP_PD01"
        const val APP_PASSWORD = "YOUR_APP_PASSWORD"
        const val DEVICE_USER = "DEV_PD01"
        private const val ONLINE_STATUS_REQUEST_MS = 400L
    }
}
