/*
 * Carries out the host switch that provisioning asks for: NetworkChannelProvisioner raises
 * 主机切换版本 and names the new host in 主机切换目标. While that version is above
 * 主机切换停止版本, the coordinator connects to the target with its stored profile, and once the
 * target reports itself online it records the version as stopped, so the switch runs once.
 */
package com.velritra.native421

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

class ServerSwitchCoordinator(context: Context, private val connection: OriginalConnection) {
    private val state = E4AState.get(context)
    private val prefs = state.prefs

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == E4AState.HOST_SWITCH_VERSION_KEY) switchIfPending()
    }

    init {
        val previous = connection.mqtt.onHostPresenceChanged
        connection.mqtt.onHostPresenceChanged = { host, online ->
            previous?.invoke(host, online)
            if (online) recordIfOnline()
        }
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        // A switch left pending by an earlier run is resumed once start-up has finished.
        Handler(Looper.getMainLooper()).post { switchIfPending() }
    }

    private fun pendingVersion(): Long? {
        val version = prefs.getLong(E4AState.HOST_SWITCH_VERSION_KEY, 0L)
        return version.takeIf { it > prefs.getLong(E4AState.HOST_SWITCH_STOP_VERSION_KEY, 0L) }
    }

    private fun target(): String = prefs.getString(E4AState.HOST_SWITCH_TARGET_KEY, "").orEmpty()

    private fun switchIfPending() {
        val version = pendingVersion() ?: return
        val target = target()
        val profile = DeviceProfileStore(prefs).network().firstOrNull { it.address.equals(target, true) }
        val random = profile?.random.orEmpty().ifBlank { PianoHostBinding.random(prefs, target) }
        // Without a host to reach the switch cannot run, so it is marked done.
        if (target.isBlank() || random.isBlank()) {
            stop(version)
            return
        }
        state.networkDevice = target
        state.networkRandom = random
        state.currentDevice = target
        connection.connectNetwork(target, profile?.name.orEmpty(), random)
        recordIfOnline()
    }

    private fun recordIfOnline() {
        val version = pendingVersion() ?: return
        val target = target()
        if (target.isNotBlank() && connection.isHostOnline(target)) stop(version)
    }

    private fun stop(version: Long) {
        prefs.edit().putLong(E4AState.HOST_SWITCH_STOP_VERSION_KEY, version).apply()
    }
}
