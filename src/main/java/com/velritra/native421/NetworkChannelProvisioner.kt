/*
 * Runs a Bluetooth LE provisioning session that drives a piano's network module through a fixed
 * series of AT commands: probe, factory restore, WiFi join, then MQTT setup and subscriptions.
 * start resets every flag, bumps generation and connects. From then on, transport callbacks enter
 * through onBleState and handleAtResponse, and postDelayed timers on the main-looper handler
 * supply the timeouts and retries. Timers check generation, atStep and stageVersion before acting,
 * so later progress or a new run makes them do nothing. A run ends only in completeProvisioning,
 * which persists the profile, host binding and WiFi credentials, or in fail or cancel, which clear
 * running, drop queued callbacks and detach from the transport.
 */
package com.velritra.native421

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.InetAddress
import java.util.Locale
import java.util.UUID

/**
 * Provisions the piano's network module over its Bluetooth AT-command channel:
 *
 *   connect -> AT probe -> AT+RESTORE -> AT+REHEAD=0 -> AT+SIMPLEMODE=3,5 -> AT+CWJAP ->
 *   [WiFi got IP] -> AT+MQTTLONG* -> MQTT connect -> [subscribed] -> AT+RST ->
 *   save profile + host binding
 */
class NetworkChannelProvisioner(
    context: Context,
    private val onStage: (String) -> Unit,
    private val onDone: (Boolean, String) -> Unit,
) {
    /**
     * Delayed callbacks can outlive the caller, so the application context is kept rather than the
     * context that was passed in.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("velritra", Context.MODE_PRIVATE)
    /**
     * Every timer in this class is posted here on the main looper, so cancel and fail can drop all
     * of them with one removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    private val transport = OriginalBleTransport(appContext)

    private var running = false
    /**
     * start, cancel and fail each increment this. Callbacks capture its value and check
     * alive(session), so anything queued by an earlier run does nothing.
     */
    private var generation = 0
    /**
     * Current protocol step: 0 before the WiFi join, 1 while waiting for a WiFi IP, 12 as a short
     * guard after the IP arrives, and 2..7 for the MQTT commands. Both handleAtResponse and the
     * stage timers branch on it.
     */
    private var atStep = 0
    /**
     * Each scheduleStageAdvance call and each transition that must void pending timers bumps this.
     * A timer runs its action only if the value still equals the one it captured.
     */
    private var stageVersion = 0
    /**
     * Set when a probe gets OK and cleared by completeProvisioning. While it is set, probing
     * cannot restart, including the 2 s fallback in connectBle.
     */
    private var atSequenceStarted = false
    private var atProbeActive = false
    private var atProbeRuns = 0
    private var softPowerCycleTried = false
    private var softPowerCycleInProgress = false
    /**
     * True from AT+RESTORE until the module reconnects. It routes the next disconnect and
     * reconnect through the reset branch of onBleState.
     */
    private var resetInProgress = false
    private var moduleParamsSent = false
    private var wifiCommandSent = false
    /**
     * Selects the quoted CWJAP form. Once true, it stays true until resumeFromWifiAfterReconnect
     * or the next start clears it.
     */
    private var wifiCommandQuoted = false
    private var subscriptionsDispatched = false
    /**
     * Counts line-anchored OK replies received in step 7. Any count of one or more is enough to
     * finish.
     */
    private var subscriptionOkCount = 0
    private var mqttIpFallbackTried = false
    private var mqttRegistrationRetries = 0
    private var mqttSubscriptionRetries = 0
    private var subscriptionRetryPending = false
    private var wifiJoinTimeoutRetries = 0
    private var wifiStatePollRuns = 0
    /**
     * Holds the last "ERROR" or "ERROR=n" text seen outside probing. The WiFi and MQTT failure
     * messages report it.
     */
    private var lastAtErrorCode = ""
    /**
     * This flag and the next choose how the following "Connected to" event resumes: from the WiFi
     * parameters, or by re-verifying a join already sent.
     */
    private var resumingAfterUnexpectedDisconnect = false
    private var resumingAfterWifiJoin = false
    /**
     * Upper-cased reply text accumulated between commands. It is cleared before most sends so that
     * an earlier OK cannot be read as the acknowledgement of the next command.
     */
    private val atResponse = StringBuilder()

    // 参数
    private var mac = ""
    private var bleAddress = ""
    private var pianoName = ""
    private var ssid = ""
    private var password = ""
    private var random = ""

    /**
     * Ignored while a run is active. The MAC and BLE address are trimmed and upper-cased, the SSID
     * is trimmed, and the password is kept as given. A blank name becomes "WiFi Piano". Missing
     * required fields report failure without setting running.
     */
    fun start(hostMac: String, bleAddr: String, name: String, wifiSsid: String, wifiPassword: String) {
        if (running) return
        mac = hostMac.trim().uppercase()
        bleAddress = bleAddr.trim().uppercase()
        pianoName = name.ifBlank { "WiFi Piano" }
        ssid = wifiSsid.trim()
        password = wifiPassword
        if (mac.isBlank() || bleAddress.isBlank() || ssid.isBlank()) {
            onDone(false, "Missing piano MAC address, Bluetooth address, or WiFi name; provisioning cannot start")
            return
        }
        // A 4-byte (8 hex char) random, used for the subscriptions and the saved profile.
        random = "%08X".format(Locale.US,
            ((System.currentTimeMillis() xor UUID.randomUUID().leastSignificantBits) and 0xFFFFFFFFL))
        // cancel and fail reset only atStep, so every per-run flag and counter is cleared here
        // before a new session begins.
        running = true
        atStep = 0
        stageVersion = 0
        atSequenceStarted = false
        atProbeActive = false
        atProbeRuns = 0
        softPowerCycleTried = false
        softPowerCycleInProgress = false
        resetInProgress = false
        moduleParamsSent = false
        wifiCommandSent = false
        wifiCommandQuoted = false
        subscriptionsDispatched = false
        subscriptionOkCount = 0
        mqttIpFallbackTried = false
        mqttRegistrationRetries = 0
        mqttSubscriptionRetries = 0
        subscriptionRetryPending = false
        wifiJoinTimeoutRetries = 0
        wifiStatePollRuns = 0
        lastAtErrorCode = ""
        resumingAfterUnexpectedDisconnect = false
        resumingAfterWifiJoin = false
        atResponse.setLength(0)

        // The transport lambdas check only running. onBleState, however, receives this session so
        // that the reconnect timers it posts belong to this run.
        val session = ++generation
        transport.onData = { data -> if (running) handleAtResponse(data) }
        transport.onStateChanged = { msg -> if (running) onBleState(msg, session) }
        transport.atOnCommandCharacteristic = true
        connectBle(session)
    }

    /**
     * Unlike fail, cancel never calls onDone. Bumping generation and removing all handler
     * callbacks keeps anything this run scheduled from firing after the disconnect.
     */
    fun cancel() {
        if (!running) return
        // Invalidate all delayed callbacks before disconnecting.
        running = false
        generation++
        atStep = 0
        handler.removeCallbacksAndMessages(null)
        transport.onData = null
        transport.onStateChanged = null
        transport.atOnCommandCharacteristic = true
        transport.disconnect()
    }

    /**
     * True only while a run is active and the caller's captured session is the current generation.
     */
    private fun alive(session: Int) = running && session == generation

    private fun stage(message: String) {
        Log.d(TAG, "stage: $message")
        onStage(message)
    }

    /**
     * Fails at once if the adapter is missing or disabled, or if getRemoteDevice rejects the
     * address. startAtProbe's guards let both the 2 s timer and the later connected event call it,
     * and only one probe loop starts.
     */
    private fun connectBle(session: Int) {
        stage("Connecting to the Bluetooth provisioning module…")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) {
            fail("Bluetooth is not enabled on this phone")
            return
        }
        val device = runCatching { adapter.getRemoteDevice(bleAddress) }.getOrNull()
        if (device == null) {
            fail("Bluetooth device $bleAddress not found")
            return
        }
        transport.connectForProvisioning(device)
        // Start probing after 2 s even if no connected state has triggered it yet.
        handler.postDelayed({ if (alive(session) && !atSequenceStarted) startAtProbe() }, 2000L)
    }

    /**
     * Only "Disconnected" and messages starting with "Connected to" matter here; other transport
     * messages are ignored. During a soft power cycle, every state change only updates the stage
     * text.
     */
    private fun onBleState(message: String, session: Int) {
        Log.d(TAG, "ble state=$message")
        if (softPowerCycleInProgress) {
            if (running) stage("The network module is soft-rebooting, waiting for Bluetooth to recover…")
            return
        }

        // AT+RESTORE can make the module drop its Bluetooth connection. An unexpected
        // disconnect while waiting for CWJAP is usually the module switching networks;
        // reconnect and resume instead of failing.
        if (message == "Disconnected") {
            // A drop after CWJAP was sent in step 1, outside a reset, is treated as a network
            // switch. Other drops count as unexpected, unless a reset is in progress, in which
            // case neither flag is set and the reset branch handles the reconnect, or the AT
            // sequence has not started, in which case the reconnect goes on probing.
            if (!resetInProgress && atStep == 1 && wifiCommandSent) {
                resumingAfterWifiJoin = true
                resumingAfterUnexpectedDisconnect = false
                stage("WiFi credentials sent, waiting for the module to switch networks…")
            } else {
                resumingAfterUnexpectedDisconnect = !resetInProgress && atSequenceStarted
                resumingAfterWifiJoin = false
            }
            stage(if (resetInProgress)
                "The module is rebooting, waiting for Bluetooth to reconnect…"
            else
                "Bluetooth connection lost, waiting for the module to recover…")
            // If the device cannot be resolved, no reconnect is scheduled for this drop.
            val device = remoteDevice() ?: return
            handler.postDelayed({
                if (alive(session)) transport.connectForProvisioning(device)
            }, if (resumingAfterWifiJoin) 2000L else 800L)
            return
        }

        if (!message.startsWith("Connected to")) return
        when {
            // After a reset reconnect, the code waits 3 s and resumes by progress. At step 2 or
            // higher it only reports. At step 1 it resends CWJAP. If the parameters were already
            // sent, it sends the WiFi command once. Otherwise it sends the parameters.
            resetInProgress -> {
                resetInProgress = false
                stage("Module reconnected, continuing configuration…")
                handler.postDelayed({
                    if (!alive(session)) return@postDelayed
                    when {
                        atStep >= 2 -> stage("Module reconnected, continuing server configuration")
                        atStep == 1 -> sendWifiCommand(force = true)
                        moduleParamsSent -> sendWifiCommand()
                        else -> continueAfterReset()
                    }
                }, 3000L)
            }
            resumingAfterWifiJoin -> {
                resumingAfterWifiJoin = false
                verifyWifiAfterReconnect()
            }
            resumingAfterUnexpectedDisconnect -> {
                resumingAfterUnexpectedDisconnect = false
                resumeFromWifiAfterReconnect()
            }
            else -> startAtProbe()
        }
    }

    private fun remoteDevice(): BluetoothDevice? =
        runCatching { BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(bleAddress) }.getOrNull()

    /** Wake/probe the module's AT channel: send AT until an OK arrives, alternating the command
     *  characteristic. If the first window stays silent, one soft reboot is tried and the probe
     *  runs again with a longer window; a second silent window fails the run. */
    private fun startAtProbe() {
        // These guards let the connect event and the 2 s fallback race safely, because only the
        // first call starts the probe loop.
        if (!running || atSequenceStarted || atProbeActive) return
        atProbeActive = true
        atProbeRuns = 0
        stage("Waking up the module's AT command channel…")
        probeAt()
    }

    /**
     * Each call sends one AT and reschedules itself every 400 ms. The loop ends when
     * handleAtResponse sees OK and clears atProbeActive, or when the run limit is reached. The
     * first window is 9 × 400 ms = 3.6 s; the window after the cycle is 21 × 400 ms = 8.4 s.
     */
    private fun probeAt() {
        if (!running || !atProbeActive || atSequenceStarted) return
        val limit = if (softPowerCycleTried) AT_PROBE_RUNS_AFTER_CYCLE else AT_PROBE_RUNS_FIRST
        if (atProbeRuns >= limit) {
            atProbeActive = false
            if (!softPowerCycleTried) {
                softPowerCycleModule()
            } else {
                probeTimedOut()
            }
            return
        }
        val n = atProbeRuns++
        // Alternate the command characteristic every AT_PROBE_RUNS_PER_CHANNEL probes so a module
        // answering on the other one is still found.
        transport.atOnCommandCharacteristic = (n / AT_PROBE_RUNS_PER_CHANNEL) % 2 == 0
        atResponse.setLength(0)
        at("AT")
        handler.postDelayed({ probeAt() }, AT_PROBE_INTERVAL_MILLIS)
    }

    /** Soft reboot in place of a power cycle: leave transparent mode and disconnect, wait
     *  SOFT_POWER_CYCLE_WAIT_MILLIS, then reconnect and probe again on a fresh connection. */
    private fun softPowerCycleModule() {
        // softPowerCycleInProgress is set before disconnecting so that onBleState swallows the
        // state events of the reboot. After 8 s the flag clears and a reconnect starts. The
        // resulting "Connected to" event then restarts probing through the else branch, now with
        // the longer limit.
        if (!running) return
        softPowerCycleTried = true
        softPowerCycleInProgress = true
        stage("The module is not responding; soft-rebooting it (in place of a power cycle)…")
        NetworkConfigLog.record(appContext, "network_channel_soft_power_cycle",
            PianoNetworkConfig.config(appContext),
            "device=$mac runs=$atProbeRuns")
        transport.atOnCommandCharacteristic = true
        transport.exitTransparentModeAndDisconnect(null)
        val session = generation
        handler.postDelayed({
            if (!alive(session)) return@postDelayed
            stage("The module is starting up, waiting for Bluetooth to reconnect…")
            atProbeRuns = 0
            softPowerCycleInProgress = false
            val device = remoteDevice()
            if (device != null) transport.connectForProvisioning(device)
        }, SOFT_POWER_CYCLE_WAIT_MILLIS)
    }

    /**
     * Reached only when the second probe window after the soft reboot also stays silent.
     */
    private fun probeTimedOut() {
        NetworkConfigLog.record(appContext, "network_channel_at_timeout",
            PianoNetworkConfig.config(appContext),
            "device=$mac runs=$atProbeRuns")
        fail("The module is not responding to AT commands. Power off the piano for 10 seconds, " +
            "power it back on, and try again")
    }

    /**
     * Clears the per-sequence counters, then sends AT+RESTORE 3 s later and marks resetInProgress.
     * The module's reboot and reconnect then pass through the reset branch of onBleState, which
     * continues with continueAfterReset.
     */
    private fun startAtSequence() {
        if (!running || atSequenceStarted) return
        atProbeActive = false
        transport.atOnCommandCharacteristic = true
        atSequenceStarted = true
        moduleParamsSent = false
        wifiCommandSent = false
        mqttIpFallbackTried = false
        subscriptionOkCount = 0
        subscriptionsDispatched = false
        mqttRegistrationRetries = 0
        mqttSubscriptionRetries = 0
        subscriptionRetryPending = false
        wifiJoinTimeoutRetries = 0
        wifiStatePollRuns = 0
        lastAtErrorCode = ""
        val session = generation
        // Factory reset first, so an earlier incomplete configuration can be re-run safely.
        handler.postDelayed({
            if (!alive(session)) return@postDelayed
            atResponse.setLength(0)
            at("AT+RESTORE")
            stage("Restoring the module's factory parameters…")
            resetInProgress = true
            // Some modules reboot without emitting a BLE disconnect, so ensure the reset cannot
            // leave the flow waiting indefinitely.
            handler.postDelayed({ if (alive(session) && resetInProgress) forceResetReconnect() }, 9500L)
        }, 3000L)
    }

    /**
     * Disconnects and reconnects 1.5 s later, but only if the reset is still pending then. The
     * following "Connected to" event takes the reset branch of onBleState.
     */
    private fun forceResetReconnect() {
        if (!running || !resetInProgress) return
        stage("The module did not disconnect on its own; re-establishing the Bluetooth session…")
        stageVersion++ // invalidate pending stage timers before the forced reconnect
        transport.disconnect()
        val session = generation
        handler.postDelayed({
            if (alive(session) && resetInProgress) {
                val device = remoteDevice()
                if (device != null) transport.connectForProvisioning(device)
            }
        }, 1500L)
    }

    /**
     * Runs once per sequence because of moduleParamsSent. While atStep is 0, handleAtResponse
     * ignores the OK replies to REHEAD and SIMPLEMODE, so timing alone moves on. SIMPLEMODE
     * follows 200 ms after REHEAD, and CWJAP follows 3 s after REHEAD.
     */
    private fun continueAfterReset() {
        if (!running || moduleParamsSent) return
        moduleParamsSent = true
        resetInProgress = false
        atResponse.setLength(0)
        stage("Configuring module parameters…")
        transport.atOnCommandCharacteristic = true
        at("AT+REHEAD=0")
        val session = generation
        handler.postDelayed({
            if (!alive(session)) return@postDelayed
            at("AT+SIMPLEMODE=3,5")
        }, 200L)
        handler.postDelayed({ if (alive(session)) sendWifiCommand() }, 3000L)
    }

    /**
     * Clears the WiFi and parameter flags so that continueAfterReset and sendWifiCommand run again
     * from the module parameters. The atStep == 0 check skips the resume if something else has
     * already moved the step.
     */
    private fun resumeFromWifiAfterReconnect() {
        if (!running) return
        stageVersion++
        atResponse.setLength(0)
        atStep = 0
        moduleParamsSent = false
        wifiCommandSent = false
        wifiCommandQuoted = false
        subscriptionOkCount = 0
        mqttIpFallbackTried = false
        stage("Module has recovered, continuing Wi-Fi configuration…")
        val session = generation
        handler.postDelayed({
            if (alive(session) && atStep == 0) continueAfterReset()
        }, 2000L)
    }

    /**
     * Sets step 1 so that replies are judged as WiFi join replies. It also forces a CWJAP resend
     * even though wifiCommandSent is already true.
     */
    private fun verifyWifiAfterReconnect() {
        if (!running) return
        stageVersion++
        atResponse.setLength(0)
        atStep = 1
        stage("Bluetooth has recovered, confirming WiFi…")
        sendWifiCommand(force = true)
    }

    /**
     * Without force, this sends only once per sequence. Each send sets step 1, restarts the
     * status-poll count and arms a 30 s join timeout. Because scheduleStageAdvance bumps
     * stageVersion, any earlier join timeout is voided.
     */
    private fun sendWifiCommand(force: Boolean = false) {
        if (!running || (wifiCommandSent && !force)) return
        wifiCommandSent = true
        atResponse.setLength(0)
        transport.atOnCommandCharacteristic = true
        // The quoted form is used after the module rejected or timed out on the plain one.
        at(WifiProvisioningCommands.cwjap(ssid, password, wifiCommandQuoted))
        atStep = 1
        wifiStatePollRuns = 0
        stage("Connecting to WiFi \"$ssid\"…")
        scheduleStageAdvance(1, 30_000L) { wifiJoinTimeout() }
        scheduleWifiStatePoll()
    }

    /**
     * Polls AT+CWSTATE? every 2 s, at most 14 times (about 28 s), while the step stays at 1. The
     * replies reach the step 1 branch of handleAtResponse, where wifiHasIp looks for the IP.
     */
    private fun scheduleWifiStatePoll() {
        if (!running || atStep != 1 || wifiStatePollRuns >= 14) return
        val session = generation
        handler.postDelayed({
            if (!alive(session) || atStep != 1) return@postDelayed
            wifiStatePollRuns++
            at("AT+CWSTATE?")
            scheduleWifiStatePoll()
        }, 2000L)
    }

    /**
     * There are three 30 s join windows in total: the first send, then two quoted resends. The
     * final message depends on whether any ERROR reply was recorded along the way.
     */
    private fun wifiJoinTimeout() {
        if (!running || atStep != 1) return
        if (wifiJoinTimeoutRetries < 2) {
            // No IP yet: retry with the quoted form (up to twice), then fail with an explicit
            // reason.
            wifiJoinTimeoutRetries++
            wifiCommandQuoted = true
            stage("No WiFi IP obtained yet, retrying with quoted parameters (attempt $wifiJoinTimeoutRetries)…")
            sendWifiCommand(force = true)
            return
        }
        val errorCode = lastAtErrorCode
        fail(if (errorCode.isNotBlank()) {
            "WiFi connection failed (module returned $errorCode): check WPA2 encryption, the 2.4 GHz band, and the password"
        } else {
            "WiFi connection failed: the module did not respond to the join command (not a password issue); confirm the router is 2.4 GHz/WPA2, or power off the piano for 10 seconds and retry"
        })
    }

    // ── AT response state machine ─────────────────────────────────────────────────────────────
    private fun handleAtResponse(data: ByteArray) {
        // An empty packet is ignored before any state changes.
        if (!running || data.isEmpty()) return
        if (atProbeActive && !atSequenceStarted) {
            // 0x7E-framed packets are not AT responses.
            if ((data[0].toInt() and 0xFF) == 0x7E) return
            val head = String(data, Charsets.US_ASCII).uppercase()
            if (head.contains("OK")) {
                atProbeActive = false
                Log.d(TAG, "at probe ok runs=$atProbeRuns cycle=$softPowerCycleTried")
                stage("Module responded, starting provisioning…")
                atResponse.setLength(0) // a stale "OK" must not ack the first sequence command
                startAtSequence()
            }
            return // ERROR replies to probes are ignored; the timer handles silence
        }
        val response = String(data, Charsets.US_ASCII).uppercase()
        // The last error is recorded before appending. "ERROR=203" is kept whole, and a bare
        // "ERROR" is kept as is.
        Regex("ERROR(?:=\\d+)?").find(response)?.let { lastAtErrorCode = it.value }
        atResponse.append(response)
        // Caps the buffer. At a length of 4100 characters, the first 2052 are deleted, leaving the
        // newest 2048.
        if (atResponse.length > 4096) atResponse.delete(0, atResponse.length - 2048)
        Log.d(TAG, "step=$atStep bytes=${data.size} ok=${atResponse.contains("OK")} " +
            "cwjap=${atResponse.contains("CWJAP")} wifi=${atResponse.contains("WIFI GOT IP")}")

        when (atStep) {
            // In step 11, any join sign advances from WiFi, NO AP or ERROR resends the join, and a
            // bare OK arms a 10 s timer that resends the join unless the step changes first.
            11 -> when {
                atResponse.contains("CWJAP") || atResponse.contains("WIFI GOT IP") ||
                    atResponse.contains("WIFI CONNECTED") -> {
                    atStep = 1
                    advanceFromWifi()
                }
                atResponse.contains("NO AP") || atResponse.contains("ERROR") -> {
                    atStep = 1
                    sendWifiCommand(force = true)
                }
                atResponse.contains("OK") -> scheduleStageAdvance(11, 10_000L) {
                    atStep = 1
                    sendWifiCommand(force = true)
                }
            }
            1 -> {
                // Readiness is proven by WIFI GOT IP, not by accepting the join command.
                // CWJAP's OK merely means the command was parsed.
                if (WifiProvisioningCommands.wifiHasIp(atResponse.toString())) {
                    advanceFromWifi()
                } else if (!wifiCommandQuoted && (atResponse.contains("ERROR") ||
                        atResponse.contains("NO AP") || atResponse.contains("FAIL"))) {
                    // Retry once with quoted SSID/password if the module rejects the join.
                    wifiCommandQuoted = true
                    atResponse.setLength(0)
                    sendWifiCommand(force = true)
                } else if (atResponse.contains("OK")) {
                    // An OK without an IP only updates the stage. The 30 s timeout and the status
                    // polls keep running.
                    stage("WiFi credentials accepted, waiting for the network connection and an IP address…")
                }
            }
            else -> {
                // ERROR=203 on the hostname connect: fall back once to the broker's IPv4 address.
                if (atStep >= 6 && atResponse.contains("ERROR=203") &&
                    !mqttIpFallbackTried) {
                    retryMqttWithResolvedIp()
                    return
                }
                // Once the IP fallback has been used, ERROR=203 or ERROR=102 in step 7 is handled
                // like a subscription timeout; in step 6 it restarts the MQTT registration.
                if (atStep >= 6 && (atResponse.contains("ERROR=203") ||
                                    atResponse.contains("ERROR=102"))) {
                    if (atStep == 7) subscriptionTimeout() else {
                        restartMqttRegistration("MQTT subscription failed, reconnecting to the server…")
                    }
                } else {
                    // In step 7, only lines consisting of OK are counted. For example,
                    // "OK\r\n\r\nOK\r\n" counts 2, while "+MQTTSUB:OK" counts nothing.
                    val acknowledgements = if (atStep == 7) Regex("(?m)^OK\\s*$").findAll(atResponse).count() else 0
                    if (acknowledgements > 0) {
                        subscriptionOkCount += acknowledgements
                        atResponse.setLength(0)
                        // Completion needs both a counted OK and the second subscription already
                        // sent. If the OK arrives before that, sendMqttSubscriptions completes
                        // after its second send.
                        if (subscriptionOkCount >= 1 && subscriptionsDispatched) completeProvisioning() else {
                            stage("Module confirmed the subscriptions, finishing host configuration…")
                        }
                    } else if (atStep >= 2 && atResponse.contains("OK")) {
                        atResponse.setLength(0)
                        advanceAtCommand()
                    }
                }
            }
        }
    }

    /**
     * Works only from step 1. Bumping stageVersion voids the pending 30 s join timeout, and
     * leaving step 1 stops the status polls.
     */
    private fun advanceFromWifi() {
        // Called once IP/connect confirmation arrives.
        if (!running || atStep != 1) return
        stageVersion++
        atStep = 12 // temporary guard so duplicate events cannot queue this step
        atResponse.setLength(0)
        stage("WiFi is connected, establishing the server connection…")
        val session = generation
        // Let the connection settle for 2 s before AT+MQTTLONGCLIENTID.
        handler.postDelayed({
            if (!alive(session) || atStep != 12) return@postDelayed
            atStep = 2
            // The client ID is "WFID" plus the normalized MAC. For example, AABBCCDDEEFF gives
            // AT+MQTTLONGCLIENTID=WFIDAABBCCDDEEFF.
            at("AT+MQTTLONGCLIENTID=WFID$mac")
            stage("Configuring the server…")
            // If no OK arrives within 5 s, the step advances anyway.
            scheduleStageAdvance(2, 5_000L) { advanceAtCommand() }
        }, 2_000L)
    }

    /**
     * Steps 2..7: MQTTLONG* configuration, connection and subscriptions.
     */
    internal fun advanceAtCommand() {
        // Each branch moves atStep before sending. An OK reply and the stage timer both call back
        // here, and whichever comes first wins, because the other then sees a changed step or
        // version.
        if (!running) return
        atResponse.setLength(0)
        // The configuration is read again on every step, so each command uses the current
        // PianoNetworkConfig values.
        val config = PianoNetworkConfig.config(appContext)
        when (atStep) {
            2 -> {
                atStep = 3
                at("AT+MQTTLONGUSERNAME=${config.deviceUsername}")
                stage("Writing the server username…")
                scheduleStageAdvance(3, 5_000L) { advanceAtCommand() }
            }
            3 -> {
                atStep = 4
                at("AT+MQTTLONGPASSWORD=${config.devicePassword}")
                stage("Writing the server password…")
                scheduleStageAdvance(4, 5_000L) { advanceAtCommand() }
            }
            4 -> {
                atStep = 5
                at("AT+MQTTCONNCFG=20,1,0,0,0,0")
                stage("Configuring MQTT parameters…")
                scheduleStageAdvance(5, 5_000L) { advanceAtCommand() }
            }
            5 -> {
                atStep = 6
                // Connect by the broker's hostname first; ERROR=203 falls back to its IPv4 address.
                NetworkConfigLog.record(appContext, "network_channel_mqtt_connect",
                    config, "device=$mac host=${config.host} mode=hostname")
                at(WifiProvisioningCommands.connect(config))
                stage("Connecting to the server…")
                scheduleStageAdvance(6, 20_000L) { advanceAtCommand() }
            }
            // Step 6 ends when the connect is acknowledged. Its own captured stepVersion keeps a
            // superseded subscribe timer from firing.
            6 -> {
                atStep = 7
                subscriptionOkCount = 0
                subscriptionsDispatched = false
                stage("Server connected, waiting for the session to be established before subscribing…")
                // Subscribe 2 s after the connection is acknowledged.
                val stepVersion = ++stageVersion
                val session = generation
                handler.postDelayed({
                    if (!alive(session) || atStep != 7 || stageVersion != stepVersion) return@postDelayed
                    sendMqttSubscriptions()
                    scheduleStageAdvance(7, 10_000L) { subscriptionTimeout() }
                }, 2_000L)
            }
            // Besides the timer, a step 7 OK that is not on a line of its own reaches this point
            // through handleAtResponse and is treated like a timeout.
            7 -> subscriptionTimeout()
        }
    }

    /**
     * Sends the first entry of the subscription plan at once and the second 200 ms later. After
     * the second send it completes if an OK was already counted.
     */
    private fun sendMqttSubscriptions() {
        stage("Subscribing to the piano's topics…")
        // The second subscription is sent 200 ms after the first.
        val plan = WifiProvisioningCommands.subscriptions(mac, random)
        at(plan[0])
        val session = generation
        handler.postDelayed({
            if (!alive(session) || atStep != 7) return@postDelayed
            at(plan[1])
            subscriptionsDispatched = true
            if (subscriptionOkCount >= 1) completeProvisioning()
        }, 200L)
    }

    /**
     * If any OK was counted, provisioning completes. Otherwise up to 3 resubscribes follow, each
     * after 2 s with a new 10 s window, and the fourth timeout restarts the MQTT registration.
     * subscriptionRetryPending keeps re-entry from queuing a second retry while one waits.
     */
    internal fun subscriptionTimeout() {
        if (subscriptionRetryPending) return
        if (subscriptionOkCount >= 1) completeProvisioning() else {
            if (mqttSubscriptionRetries < 3) {
                mqttSubscriptionRetries++
                subscriptionRetryPending = true
                stageVersion++ // invalidate the pending timeout before retrying the same step
                atResponse.setLength(0)
                stage("Subscription incomplete, retrying (attempt $mqttSubscriptionRetries)…")
                val versionAtTimeout = stageVersion
                val session = generation
                handler.postDelayed({
                    // The wait is over even when a drop or the IPv4 fallback voided the retry, so
                    // later timeouts are not taken for a retry still pending.
                    subscriptionRetryPending = false
                    if (!alive(session) || atStep != 7 || stageVersion != versionAtTimeout) return@postDelayed
                    subscriptionOkCount = 0
                    subscriptionsDispatched = false
                    sendMqttSubscriptions()
                    scheduleStageAdvance(7, 10_000L) { subscriptionTimeout() }
                }, 2_000L)
            } else {
                restartMqttRegistration("Host topic subscription not confirmed, retrying…")
            }
        }
    }

    /**
     * Resolves the broker host on a worker thread, because Android forbids network lookups on the
     * main thread. The result is posted back and dropped if the run or step changed meanwhile. Any
     * lookup exception yields an empty address, which restarts the registration.
     */
    private fun retryMqttWithResolvedIp() {
        if (!running || mqttIpFallbackTried) return
        mqttIpFallbackTried = true
        atStep = 6
        stageVersion++
        atResponse.setLength(0)
        stage("Could not connect using the server hostname, switching to direct IPv4…")
        val session = generation
        Thread {
            val config = PianoNetworkConfig.config(appContext)
            val address = runCatching { InetAddress.getByName(config.host).hostAddress }.getOrDefault("")
            handler.post {
                if (!alive(session) || atStep != 6) return@post
                if (address.isBlank()) {
                    restartMqttRegistration("Server address resolution failed, retrying…")
                } else {
                    NetworkConfigLog.record(appContext, "network_channel_ipv4_fallback",
                        config, "device=$mac address=$address")
                    at(WifiProvisioningCommands.connect(config, address))
                    scheduleStageAdvance(6, 20_000L) { advanceAtCommand() }
                }
            }
        }.start()
    }

    /**
     * Goes back to step 5 so that advanceAtCommand resends the MQTT connect. The first three
     * restarts wait 2, 5 and 10 s; the fourth call fails the run. The restart counter is cleared
     * only by startAtSequence.
     */
    private fun restartMqttRegistration(message: String) {
        if (!running) return
        if (mqttRegistrationRetries >= 3) {
            val code = lastAtErrorCode.ifBlank { "no_valid_at_ack" }
            NetworkConfigLog.record(appContext, "network_channel_failed",
                PianoNetworkConfig.config(appContext),
                "device=$mac attempts=$mqttRegistrationRetries reason=$code")
            fail(if (lastAtErrorCode.isNotBlank()) {
                "Provisioning incomplete: WiFi is connected but MQTT returned $lastAtErrorCode. Check the router's internet connection and try again"
            } else {
                "Provisioning failed: the module did not return a valid AT acknowledgment; retries have stopped"
            })
            return
        }
        mqttRegistrationRetries++
        // Subscription retries start over with the new registration.
        mqttSubscriptionRetries = 0
        subscriptionRetryPending = false
        atStep = 5
        stageVersion++
        atResponse.setLength(0)
        stage("$message (retry $mqttRegistrationRetries)")
        val delay = when (mqttRegistrationRetries) {
            1 -> 2_000L
            2 -> 5_000L
            else -> 10_000L
        }
        val session = generation
        handler.postDelayed({ if (alive(session) && atStep == 5) advanceAtCommand() }, delay)
    }

    /**
     * Each call bumps stageVersion, so it also voids every earlier pending stage timer, including
     * timers armed for other steps.
     */
    private fun scheduleStageAdvance(expectedStep: Int, delayMillis: Long, action: () -> Unit) {
        val version = ++stageVersion
        val session = generation
        handler.postDelayed({
            // Any later step or stage version change invalidates this timer.
            if (alive(session) && atStep == expectedStep && stageVersion == version) action()
        }, delayMillis)
    }

    /**
     * Setting step 0 and bumping the version stop pending stage timers from acting. running stays
     * true for 3 s while AT+RST goes out, then the session disconnects and reports success.
     */
    private fun completeProvisioning() {
        if (!running) return
        atSequenceStarted = false
        atStep = 0
        stageVersion++

        persistProfile()
        NetworkConfigLog.record(appContext, "network_channel_complete",
            PianoNetworkConfig.config(appContext),
            "device=$mac name=$pianoName")
        stage("Restarting the module to apply the configuration…")
        transport.atOnCommandCharacteristic = true
        at("AT+RST")
        NetworkConfigLog.record(
            appContext,
            "network_channel_cold_start",
            PianoNetworkConfig.config(appContext),
            "device=$mac cmd=AT+RST channel=FFE2 wait=3000 replaces=power_off_10s"
        )
        val session = generation
        handler.postDelayed({
            if (!alive(session)) return@postDelayed
            running = false
            transport.onData = null
            transport.onStateChanged = null
            transport.disconnect()
            onDone(true, "Provisioning complete: cold-start command sent to the module, waiting for the host to come online…")
        }, 3_000L)
    }

    /**
     * The profile is saved as a network profile, the MAC is bound to the BLE address, and then the
     * profile becomes the default, whose Bluetooth side setDefault reads from that binding. The
     * counter pref is read and incremented in one edit, and the per-host SSID key appends the
     * upper-cased MAC.
     */
    private fun persistProfile() {
        val store = DeviceProfileStore(prefs)
        val profile = DeviceProfile("network", pianoName, mac, random)
        store.saveNetwork(profile)
        PianoHostBinding.bind(prefs, mac, bleAddress)
        store.setDefault(profile)
        // Record the host switch, the SSID that worked for this host and the network play mode.
        prefs.edit()
            .putLong(E4AState.HOST_SWITCH_VERSION_KEY,
                prefs.getLong(E4AState.HOST_SWITCH_VERSION_KEY, 0L) + 1L)
            .putString(E4AState.HOST_SWITCH_TARGET_KEY, mac)
            .putString("WiFi成功SSID${mac.uppercase()}", ssid)
            .putString("播放模式", "网络")
            .apply()
        // Credentials are saved only after a completed provisioning run.
        WifiCredentialStore.save(appContext, ssid, password)
        WifiCredentialStore.saveForHost(appContext, mac, ssid, password)
    }

    /** Send one ASCII AT command (CRLF appended) on the session's command channel. */
    private fun at(command: String) {
        // The CWJAP and MQTTLONGPASSWORD commands carry credentials, so only their prefixes appear
        // in the log.
        Log.d(TAG, "at ${if (command.startsWith("AT+CWJAP=")) "AT+CWJAP=<redacted>" else if (command.startsWith("AT+MQTTLONGPASSWORD=")) "AT+MQTTLONGPASSWORD=<redacted>" else command}")
        transport.sendAscii("$command\r\n")
    }

    /**
     * The running guard makes this report at most once per run. Like cancel, it bumps generation
     * and clears all queued callbacks before detaching, then logs the reason and calls
     * onDone(false).
     */
    private fun fail(reason: String) {
        if (!running) return
        running = false
        generation++
        atStep = 0
        handler.removeCallbacksAndMessages(null)
        transport.onData = null
        transport.onStateChanged = null
        transport.atOnCommandCharacteristic = true
        transport.disconnect()
        NetworkConfigLog.record(appContext, "network_channel_failed",
            PianoNetworkConfig.config(appContext),
            "device=$mac reason=$reason")
        Log.w(TAG, "failed: $reason")
        onDone(false, reason)
    }

    private companion object {
        const val TAG = "VelriTra-NetChannel"

        /** Probes sent in the first window, before the soft reboot. */
        internal const val AT_PROBE_RUNS_FIRST = 9
        /**
         * Each probe waits this long before the next, so the first window lasts 9 × 400 ms = 3.6
         * s.
         */
        internal const val AT_PROBE_INTERVAL_MILLIS = 400L

        /** Wait after the soft reboot before reconnecting. */
        const val SOFT_POWER_CYCLE_WAIT_MILLIS = 8_000L
        /** Second window: re-probe after soft reboot. Only ONE soft-reboot cycle is attempted. */
        internal const val AT_PROBE_RUNS_AFTER_CYCLE = 21
        /** Consecutive probes sent on one command face before flipping to the other. */
        internal const val AT_PROBE_RUNS_PER_CHANNEL = 3
    }
}
