/*
 * Ties a network piano host (its MAC, the address its MQTT topics use) to the BLE address of its
 * Wi-Fi module. The bound host is the network default device while it is still in the network
 * table; pairs are kept as HOST|BLE lines, upper-cased, one per host.
 */
package com.velritra.native421

import android.content.SharedPreferences

object PianoHostBinding {
    private const val KEY_HOST = "网络默认设备"
    private const val KEY_RANDOM = "随机数"
    private const val KEY_PAIRS = "主机蓝牙绑定表"

    /**
     * Upper-cased, or blank when no network default is set or its profile is gone.
     */
    fun hostMac(p: SharedPreferences): String {
        val host = MediaSelectionScope.normalize(p.getString(KEY_HOST, "").orEmpty())
        if (host.isBlank()) return ""
        return if (DeviceProfileStore(p).network().any { it.address.equals(host, true) }) host else ""
    }

    /**
     * The stored 随机数 for the bound host, otherwise the random of mac's network profile.
     */
    fun random(p: SharedPreferences, mac: String): String {
        if (mac.isBlank()) return ""
        val stored = p.getString(KEY_RANDOM, "").orEmpty()
        if (mac.equals(hostMac(p), true) && stored.isNotBlank()) return stored
        return DeviceProfileStore(p).network().firstOrNull { it.address.equals(mac, true) }?.random.orEmpty()
    }

    fun bleAddress(p: SharedPreferences, mac: String): String? =
        pairs(p)[MediaSelectionScope.normalize(mac)]

    fun bind(p: SharedPreferences, mac: String, bleAddress: String) {
        val host = MediaSelectionScope.normalize(mac)
        val ble = MediaSelectionScope.normalize(bleAddress)
        if (host.isBlank() || ble.isBlank()) return
        save(p, pairs(p).apply { put(host, ble) })
    }

    /**
     * Drops every pair whose host or BLE side is address.
     */
    fun forget(p: SharedPreferences, address: String) {
        val target = MediaSelectionScope.normalize(address)
        if (target.isBlank()) return
        val pairs = pairs(p)
        if (pairs.entries.removeAll { it.key == target || it.value == target }) save(p, pairs)
    }

    /**
     * Rewrites the pairs in their normal form and drops those whose host left the network table.
     * It saves no recovery snapshot, since AccountRecoveryStore.restore calls it.
     */
    fun normalize(p: SharedPreferences) {
        val hosts = DeviceProfileStore(p).network().map { MediaSelectionScope.normalize(it.address) }.toSet()
        val kept = pairs(p).filterKeys { it in hosts }
        val encoded = encode(kept)
        if (encoded != p.getString(KEY_PAIRS, "").orEmpty()) p.edit().putString(KEY_PAIRS, encoded).apply()
    }

    private fun pairs(p: SharedPreferences): LinkedHashMap<String, String> {
        val result = LinkedHashMap<String, String>()
        p.getString(KEY_PAIRS, "").orEmpty().lines().forEach { line ->
            val host = MediaSelectionScope.normalize(line.substringBefore('|', ""))
            val ble = MediaSelectionScope.normalize(line.substringAfter('|', ""))
            if (host.isNotBlank() && ble.isNotBlank()) result[host] = ble
        }
        return result
    }

    private fun save(p: SharedPreferences, pairs: Map<String, String>) {
        p.edit().putString(KEY_PAIRS, encode(pairs)).apply()
    }

    private fun encode(pairs: Map<String, String>): String =
        pairs.entries.joinToString("\n") { "${it.key}|${it.value}" }
}
