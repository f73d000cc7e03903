/*
 * Saves one account and its network and Bluetooth device profiles to a text file on external
 * storage, and reads that file back into SharedPreferences. save builds a Snapshot from preference
 * values and DeviceProfileStore lists, and encode writes it as a header line, one account line and
 * one line per device. restore runs decodeSnapshot, then writes back the account fields, the
 * devices and the chosen default. Both save and restore turn any thrown exception into false.
 */
package com.velritra.native421

import android.content.SharedPreferences
import android.os.Environment
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

object AccountRecoveryStore {
    private const val HEADER = "VELRITRA_ACCOUNT_V1"
    private const val FILE_NAME = "account.velritra"

    data class Snapshot(
        val id: String,
        val alias: String,
        val createdAt: Long,
        val networkDevices: List<DeviceProfile>,
        val bluetoothDevices: List<DeviceProfile>,
        val defaultNetwork: String,
        val defaultBluetooth: String,
        val email: String = "",
        val gender: String = ""
    )

    fun file(): File = File(File(Environment.getExternalStorageDirectory(), "VELRITRA"), FILE_NAME)

    /**
     * Returns false without touching the file when the stored id is blank. Profiles with a blank
     * ownerAppId get that id. A missing alias defaults to "VelriTra-" plus the id's last four
     * characters, so "abc12345" gives "VelriTra-2345".
     */
    fun save(preferences: SharedPreferences): Boolean {
        val id = preferences.getString("", "") ?: ""
        if (id.isBlank()) return false
        val devices = DeviceProfileStore(preferences)
        val snapshot = Snapshot(
            id = id,
            alias = preferences.getString("", "VelriTra-" + id.takeLast(4)) ?: ("VelriTra-" + id.takeLast(4)),
            createdAt = preferences.getLong("", System.currentTimeMillis()),
            networkDevices = devices.network().map { if (it.ownerAppId.isBlank()) it.copy(ownerAppId = id) else it },
            bluetoothDevices = devices.bluetooth().map { if (it.ownerAppId.isBlank()) it.copy(ownerAppId = id) else it },
            defaultNetwork = preferences.getString("", "") ?: "",
            defaultBluetooth = preferences.getString("", "") ?: ""
        )
        return runCatching {
            // The result of mkdirs is ignored, so a missing folder only shows when writeText
            // throws and save returns false.
            file().parentFile?.mkdirs()
            // Email and gender are read from their own keys and added with copy, because the
            // snapshot built above leaves them empty.
            file().writeText(encode(snapshot.copy(email = preferences.getString("account_email", "") ?: "", gender = preferences.getString("account_gender", "") ?: "")))
            true
        }.getOrDefault(false)
    }

    /**
     * Returns false before any write if the file is missing, does not decode, or has a blank id.
     * Devices are saved before the default is chosen, and PianoHostBinding.normalize runs last.
     */
    fun restore(preferences: SharedPreferences): Boolean {
        if (!file().isFile) return false
        return runCatching {
            val snapshot = decodeSnapshot(file().readText()) ?: return false
            if (snapshot.id.isBlank()) return false
            preferences.edit()
                .putString("account_email", snapshot.email)
                .putString("account_nickname", snapshot.alias)
                .putString("account_gender", snapshot.gender)
                .apply()
            preferences.edit()
                .putString("", snapshot.id)
                .putString("", snapshot.alias)
                .putLong("", snapshot.createdAt)
                .putBoolean("", true)
                .apply()
            val devices = DeviceProfileStore(preferences)
            snapshot.bluetoothDevices.forEach(devices::saveBluetooth)
            snapshot.networkDevices.forEach(devices::saveNetwork)
            // A network default takes precedence over a Bluetooth one. The profile is matched by
            // address without regard to case, so "AA:BB" matches "aa:bb". A network match stores
            // its random value and a Bluetooth match stores its name.
            if (snapshot.defaultNetwork.isNotBlank()) {
                preferences.edit().putString("", snapshot.defaultNetwork).putString("", "").apply()
                val host = snapshot.networkDevices.firstOrNull { it.address.equals(snapshot.defaultNetwork, ignoreCase = true) }
                if (host != null) preferences.edit().putString("", host.random).apply()
            } else if (snapshot.defaultBluetooth.isNotBlank()) {
                preferences.edit().putString("", snapshot.defaultBluetooth).putString("", "").apply()
                val host = snapshot.bluetoothDevices.firstOrNull { it.address.equals(snapshot.defaultBluetooth, ignoreCase = true) }
                if (host != null) preferences.edit().putString("", host.name).apply()
            }
            PianoHostBinding.normalize(preferences)
            true
        }.getOrDefault(false)
    }

    /**
     * Each text field is URL-encoded, so a '|' or a line break inside a value cannot split a
     * record; for example "a|b" becomes "a%7Cb". Network lines come before Bluetooth lines.
     */
    internal fun encode(snapshot: Snapshot): String {
        val out = StringBuilder()
        out.appendLine(HEADER)
        out.append("")
            .append(encode(snapshot.id)).append('|')
            .append(encode(snapshot.alias)).append('|')
            .append(snapshot.createdAt).append('|')
            .append(encode(snapshot.defaultNetwork)).append('|')
            .append(encode(snapshot.defaultBluetooth)).append('|')
            .append(encode(snapshot.email)).append('|')
            .append(encode(snapshot.gender))
            .appendLine()
        snapshot.networkDevices.forEach { appendDevice(out, "", it) }
        snapshot.bluetoothDevices.forEach { appendDevice(out, "", it) }
        return out.toString()
    }

    /**
     * Blank lines are dropped, and the first remaining line must equal HEADER. An account line
     * with fewer than four parts gives null, parts 4 to 7 default to empty, and a createdAt that
     * does not parse becomes 0.
     */
    internal fun decodeSnapshot(text: String): Snapshot? {
        val lines = text.lineSequence().filter { it.isNotBlank() }.toList()
        if (lines.firstOrNull() != HEADER) return null
        val account = lines.firstOrNull { it.startsWith("") } ?: return null
        val parts = account.split(*charArrayOf())
        if (parts.size < 4) return null
        val network = ArrayList<DeviceProfile>()
        val bluetooth = ArrayList<DeviceProfile>()
        lines.filter { it.startsWith("") || it.startsWith("") }.forEach { line ->
            val fields = line.split(*charArrayOf())
            // A device line with fewer than five fields is skipped rather than failing the whole
            // decode.
            if (fields.size < 5) return@forEach
            val type = if (fields[0] == "") "network" else "bluetooth"
            // fields[2], which appendDevice fills with the name, is passed before fields[1], the
            // address.
            val profile = DeviceProfile(type, decodeField(fields[2]), decodeField(fields[1]), decodeField(fields[3]), decodeField(fields[4]))
            if (fields[0] == "") network.add(profile) else bluetooth.add(profile)
        }
        return Snapshot(
            decodeField(parts[1]), decodeField(parts[2]), parts[3].toLongOrNull() ?: 0L,
            network, bluetooth, decodeField(parts.getOrElse(4) { "" }), decodeField(parts.getOrElse(5) { "" }),
            decodeField(parts.getOrElse(6) { "" }), decodeField(parts.getOrElse(7) { "" })
        )
    }

    private fun appendDevice(out: StringBuilder, type: String, profile: DeviceProfile) {
        out.append(type).append('|')
            .append(encode(profile.address)).append('|')
            .append(encode(profile.name)).append('|')
            .append(encode(profile.random)).append('|')
            .append(encode(profile.ownerAppId))
            .appendLine()
    }

    /**
     * Both helpers use UTF-8, so decodeField turns "%7C" back into '|' and '+' back into a space.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
    private fun decodeField(value: String): String = URLDecoder.decode(value, Charsets.UTF_8.name())
}
