/*
 * Sets up the app-wide objects in a fixed order when the process starts. It publishes the
 * instance, clears the network track cache, and loads persisted state with its region, language
 * and account settings. It then builds the connection, server switch, duration recorder and social
 * client. The connection's parsed frames go to the duration recorder, and its online changes and
 * social-session requests call the social client, so these hooks are set only once both exist.
 * Last, it restores the saved piano host and either reconnects over the network or starts the
 * social client.
 */
package com.velritra.native421

import android.app.Application

class PianoApplication : Application() {
    /**
     * Each of these is assigned once in onCreate, and the private setters keep other code from
     * replacing it.
     */
    lateinit var state: E4AState
        private set
    lateinit var connection: OriginalConnection
        private set
    lateinit var durationRecorder: ReceiverDurationRecorder
        private set
    lateinit var serverSwitch: ServerSwitchCoordinator
        private set
    lateinit var social: AppSocialClient
        private set

    companion object {
        /** Set first in onCreate, for clients built without a Context (CloudAdminClient). */
        lateinit var instance: PianoApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        BootTrace.mark("app.start")
        NetworkTrackCache.clear(this)
        BootTrace.mark("app.cacheClear")
        state = E4AState.get(this)
        NetSessionStore.dropTemporarySelections(state.prefs, state)
        PianoNetworkConfig.ensureRegionSelection(this, state.prefs)
        AppLanguage.apply(state.prefs)
        AccountRecoveryStore.restore(state.prefs)
        BootTrace.mark("app.state")
        connection = OriginalConnection(this)
        BootTrace.mark("app.connection")
        serverSwitch = ServerSwitchCoordinator(this, connection)
        durationRecorder = ReceiverDurationRecorder.create(this, state)
        // The listener is registered under a name key, and every parsed frame is passed to the
        // recorder's onFrame.
        connection.setParsedListener("duration-recorder") { durationRecorder.onFrame(it) }
        // Connection status is passed as a lambda, so the social client reads the live value at
        // each call rather than a snapshot.
        social = AppSocialClient(this, connection.mqtt, { connection.isConnected })
        BootTrace.mark("app.social")
        connection.mqtt.onOnlineChanged = { social.refreshPresence() }
        AlarmWatcher.start(this)
        BootTrace.mark("app.alarmWatcher")
        connection.setOnSocialSessionNeeded { social.keepOnlineWithoutHost() }
        val sp = state.prefs
        // One-time flag: once it is stored as true, later starts skip this block.
        if (!sp.getBoolean("默认音量5已应用", false)) {
            sp.edit()
                .putBoolean("默认音量5已应用", true).apply()
        }
        PianoHostBinding.normalize(sp)
        BootTrace.mark("app.hostNormalize")
        // Read after normalize, so the host MAC and the random looked up for that MAC both come
        // from the normalised preferences.
        val savedNetworkDevice = PianoHostBinding.hostMac(sp)
        val savedNetworkRandom = PianoHostBinding.random(sp, savedNetworkDevice)
        val savedBleAddr = sp.getString("", "") ?: ""
        state.playingMode = sp.getString("", "") ?: ""
        state.playerType = sp.getString("", "Phone/Pad") ?: "Phone/Pad"
        // A network reconnect needs both a saved host MAC and its random. If either is blank, or
        // the playing mode does not match, the saved host is restored and the social client is
        // started instead.
        if ((state.playingMode == "" || state.playingMode == "") && savedNetworkDevice.isNotBlank() && savedNetworkRandom.isNotBlank()) {
            state.networkDevice = savedNetworkDevice
            state.networkRandom = savedNetworkRandom
            state.currentDevice = savedNetworkDevice
            state.bleDeviceName = savedBleAddr
            connection.connectNetwork(savedNetworkDevice, savedBleAddr, savedNetworkRandom, false)
        } else {
            state.currentDevice = PianoHostBinding.hostMac(sp)
            state.bleDeviceName = sp.getString("", "") ?: ""
            social.start()
        }
        // Runs after both branches, so the selection follows whichever currentDevice was set
        // above.
        state.switchSelectionDevice(state.currentDevice)
        BootTrace.mark("app.end")
    }
}
