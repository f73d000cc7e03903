/*
 * Unbinds a piano's network address, either to reprovision it through Wi-Fi setup or to purge it
 * completely. removeAndOpenSetup keeps the old display name, drops the profile and matching
 * default keys, saves a recovery snapshot, and opens WifiSetupActivity with that name.
 * purgeRemovedDevice clears every address-tied preference and in-memory field, then may promote
 * the next stored profile.
 */
package com.velritra.native421

import android.app.Activity
import android.content.Intent

/**
 * Keeps local piano associations for recovery and prepares a fresh Wi-Fi binding.
 */
object NetworkPianoReprovision {
    /**
     * Intent extra carrying the kept display name, which is empty when no stored profile had one.
     */
    const val EXTRA_KEPT_NAME = "kept_piano_name"

    fun removeAndOpenSetup(activity: Activity, app: PianoApplication, address: String) {
        if (address.isBlank()) return
        val ble = app.connection.ble
        ble.stopScan()
        ble.disconnect()

        val prefs = app.state.prefs
        // Matches case-insensitively against the bound host and the in-memory network device; only
        // a match tears down MQTT and clears the live fields below.
        val wasCurrent = address.equals(PianoHostBinding.hostMac(prefs), ignoreCase = true) ||
            address.equals(app.state.networkDevice, ignoreCase = true)
        val profile = DeviceProfileStore(prefs)
        val old = profile.network().firstOrNull { it.address.equals(address, ignoreCase = true) }
        val keptName = old?.name.orEmpty()

        // The name is stored under the uppercased address, so purgeRemovedDevice later removes the
        // same key whatever case its caller uses.
        if (keptName.isNotBlank()) {
            prefs.edit()
                .putString("待配网名称${address.uppercase()}", keptName)
                .commit()
        }
        DeviceProfileStore(prefs).removeNetwork(address)
        val editor = prefs.edit()
        // Only defaults whose value equals this address are removed; defaults pointing at other
        // pianos stay untouched.
        for (key in listOf("蓝牙默认设备", "默认设备", "选择曲库设备")) {
            if (prefs.getString(key, "").orEmpty().equals(address, ignoreCase = true)) editor.remove(key)
        }
        editor.commit()
        // Runs after both commits so the recovery snapshot already lacks the removed profile and
        // keys.
        AccountRecoveryStore.save(prefs)

        if (wasCurrent) {
            app.connection.mqtt.disconnect(true)
            app.state.networkDevice = ""
            app.state.networkRandom = ""
        }

        activity.startActivity(
            Intent(activity, WifiSetupActivity::class.java)
                .putExtra(EXTRA_KEPT_NAME, keptName)
        )
    }

    fun purgeRemovedDevice(app: PianoApplication, address: String) {
        if (address.isBlank()) return
        val prefs = app.state.prefs
        // If the address is the bound host, the switch target or the keep-alive device, the two
        // random-value keys are removed as well.
        val touchesActiveSession = PianoHostBinding.hostMac(prefs).equals(address, ignoreCase = true) ||
            prefs.getString(E4AState.HOST_SWITCH_TARGET_KEY, "").orEmpty().equals(address, ignoreCase = true) ||
            prefs.getString("MQTT保活设备", "").orEmpty().equals(address, ignoreCase = true)
        val editor = prefs.edit()
        for (key in listOf("蓝牙默认设备", "默认设备", "选择曲库设备", E4AState.HOST_SWITCH_TARGET_KEY, "MQTT保活设备")) {
            if (prefs.getString(key, "").orEmpty().equals(address, ignoreCase = true)) editor.remove(key)
        }
        if (touchesActiveSession) {
            editor.remove("随机数")
            editor.remove("MQTT保活随机数")
        }
        val upper = address.uppercase()
        editor.remove("待配网名称$upper")
        // The provisioner writes this key with the upper-cased MAC too.
        editor.remove("WiFi成功SSID$upper")
        editor.commit()
        AccountRecoveryStore.save(prefs)

        if (app.state.currentDevice.equals(address, true) || app.state.networkDevice.equals(address, true)) {
            app.state.currentDevice = ""
            app.state.networkDevice = ""
            app.state.networkRandom = ""
        }

        // Failover happens only when no host is bound and no other piano is in use: the first
        // remaining profile becomes the network and Bluetooth default, gets its random value, and
        // is connected.
        DeviceProfileStore(prefs).network().firstOrNull()?.let { next ->
            if (PianoHostBinding.hostMac(prefs).isBlank() && app.state.currentDevice.isBlank()) {
                prefs.edit()
                    .putString("网络默认设备", next.address)
                    .putString("蓝牙默认设备", next.address)
                    .putString("随机数", next.random)
                    .commit()
                app.state.currentDevice = next.address
                app.state.networkDevice = next.address
                app.state.networkRandom = next.random
                app.connection.connectNetwork(next.address, next.name, next.random)
            }
        }
    }
}
