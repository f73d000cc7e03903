/*
 * Stores paired piano devices in SharedPreferences as two text tables, one for bluetooth and one
 * for network, each holding one address|name|random|ownerAppId row per line. Every read decodes a
 * whole table. Every save decodes it, replaces any row with the same address (ignoring case) and
 * re-encodes it, so the newest save for an address wins and moves to the end. The store also keeps
 * the default network and bluetooth addresses, 随机数 and 播放模式, and keeps PianoHostBinding in step
 * with them. After each change it calls AccountRecoveryStore.save.
 */
package com.velritra.native421

import android.content.SharedPreferences

class DeviceProfileStore(private val preferences: SharedPreferences) {
    /**
     * 解析蓝牙设备配对表（按连接模式）。
     *
     * 工具说明：当前文件→蓝牙设备列表，不含网络设备。
     * 给小白的说明：这里会把保存的蓝牙设备取出来。
     */
    fun bluetooth(): List<DeviceProfile> {
        // A missing key reads as an empty string and decodes to an empty list. The mode is not
        // stored in the rows; it is supplied here.
        return decode(preferences.getString(BLE_TABLE, "") ?: "", "bluetooth")
    }
    /**
     * 解析网络设备配对表（按连接模式）。
     *
     * 工具说明：当前文件→网络设备列表，不含蓝牙设备。
     * 给小白的说明：这里会把保存的网络设备取出来。
     */
    fun network(): List<DeviceProfile> {
        return decode(preferences.getString(NETWORK_TABLE, "") ?: "", "network")
    }
    /**
     * 保存蓝牙设备（写入配对表，未归属时补上本机设备ID）。
     *
     * 工具说明：当前文件→只保存蓝牙设备，不影响网络设备。
     * 给小白的说明：这里会保存蓝牙设备信息。
     */
    fun saveBluetooth(device: DeviceProfile) {
        // bindOwner fills a blank owner with the stored 设备ID and leaves an UNBOUND owner as it is.
        saveBluetoothRaw(bindOwner(device))
    }

    /**
     * 保存网络设备（写入配对表，未归属时补上本机设备ID）。
     *
     * 工具说明：当前文件→只保存网络设备，不影响蓝牙设备。
     * 给小白的说明：这里会保存网络设备信息。
     */
    fun saveNetwork(device: DeviceProfile) {
        saveNetworkRaw(bindOwner(device))
    }

    /**
     * 保存设备并绑定到当前 APP 账号；已是当前账号时可安全重复保存。
     */
    fun bindToAccount(device: DeviceProfile, appId: String): DeviceProfile {
        require(appId.isNotBlank()) { "APP account is empty" }
        val owner = device.ownerAppId
        // A device can be claimed when its owner is blank, UNBOUND or already this account
        // (ignoring case). Any other owner throws IllegalStateException before anything is
        // written.
        check(owner.isBlank() || owner == UNBOUND || owner.equals(appId, true)) {
            "This device is already bound to another APP account"
        }
        val bound = device.copy(ownerAppId = appId)
        saveRaw(bound)
        return bound
    }

    /**
     * 解除指定设备与当前 APP 账号的绑定。
     */
    fun unbindFromAccount(device: DeviceProfile, appId: String): DeviceProfile {
        require(appId.isBlank().not()) { "APP account is empty" }
        check(device.ownerAppId.equals(appId, true)) {
            "Only devices bound to the current APP account can be unbound"
        }
        // The row is kept with owner UNBOUND instead of being deleted, so bindOwner will not give
        // it the 设备ID on a later save.
        val unbound = device.copy(ownerAppId = UNBOUND)
        saveRaw(unbound)
        val defaultKey = if (device.mode == "network") KEY_NET_ADDR else KEY_BLE_ADDR
        // The default is cleared only if this device is the current default. In network mode the
        // stored 随机数 is removed with it.
        if (preferences.getString(defaultKey, "").equals(device.address, true)) {
            val editor = preferences.edit().remove(defaultKey)
            if (device.mode == "network") editor.remove("随机数")
            editor.apply()
        }
        PianoHostBinding.forget(preferences, device.address)
        AccountRecoveryStore.save(preferences)
        return unbound
    }

    /**
     * 删除网络设备配对表条目。
     *
     * 工具说明：当前文件→网络设备列表中删除一条。
     * 给小白的说明：这里会删除指定网络设备记录。
     */
    fun removeNetwork(address: String) = remove("network", address)

    /**
     * 删除蓝牙设备配对表条目。
     *
     * 工具说明：当前文件→蓝牙设备列表中删除一条。
     * 给小白的说明：这里会删除指定蓝牙设备记录。
     */
    fun removeBluetooth(address: String) = remove("bluetooth", address)

    /**
     * 通用删除配对表条目，并同步清理默认设备字段。
     *
     * 工具说明：当前文件→按设备类型删除配对表记录。
     * 给小白的说明：这里会根据不同连接方式删除对应记录。
     */
    private fun remove(mode: String, address: String) {
        // Every row whose address matches (ignoring case) is dropped. An unknown address just
        // rewrites the same table. The host binding is forgotten either way.
        val all = if(mode == "network") network() else bluetooth()
        val key = if(mode == "network") NETWORK_TABLE else BLE_TABLE
        val defaultKey = if(mode == "network") KEY_NET_ADDR else KEY_BLE_ADDR
        val kept = all.filterNot{ it.address.equals(address, true) }
        val e = preferences.edit().putString(key, encode(kept))
        if (preferences.getString(defaultKey,"").equals(address, true)) {
            e.remove(defaultKey)
            if(mode == "network") e.remove("随机数")
        }
        e.apply()
        PianoHostBinding.forget(preferences, address)
        AccountRecoveryStore.save(preferences)
    }
    /**
     * 设置默认设备。
     *
     * 工具说明：当前文件→默认设备缓存。
     * 给小白的说明：这里会记住默认的网络地址、蓝牙地址、随机数和播放模式。
     */
    fun setDefault(device: DeviceProfile) {
        val piano = PianoHostBinding.hostMac(preferences)
        // For a bluetooth device the network default becomes its own address if that address is
        // also in the network table. Otherwise it becomes the bound host MAC, or its own address
        // when no host MAC exists. Example: device AA with no network row and host MAC BB gives
        // BB.
        val mediaKey = if (device.mode == "network") device.address else {
            when {
                network().any{ it.address.equals(device.address, true) } -> device.address
                piano.isNotBlank() -> piano
                else -> device.address
            }
        }
        // For a network device the bluetooth address comes from PianoHostBinding and may be empty.
        val bleKey = if (device.mode == "network") PianoHostBinding.bleAddress(preferences, mediaKey).orEmpty() else device.address
        // 随机数 is taken in order from the network device's own value, then the network row matching
        // mediaKey, then the value already stored.
        val rand = if (device.mode == "network" && device.random.isNotBlank())
            device.random
        else network().firstOrNull{
            it.address.equals(mediaKey, true) && it.random.isNotBlank()
        }?.random.orEmpty().ifBlank {
            preferences.getString("随机数", "").orEmpty()
        }
        // 播放模式 stays 智能 when it is unset or already 智能. Otherwise it switches to match this
        // device's mode.
        val intelligent = preferences.getString("播放模式", "智能") == "智能"
        preferences.edit()
            .putString(KEY_NET_ADDR, mediaKey)
            .putString(KEY_BLE_ADDR, bleKey)
            .putString("随机数", rand)
            .putString("播放模式", if(intelligent) "智能"
            else if(device.mode == "network") "网络" else "蓝牙")
            .apply()
        if(device.mode == "bluetooth") preferences.edit().putString(KEY_BLE_NAME, device.name).apply()
        // A host pair is recorded only when a bluetooth address is known.
        if (bleKey.isNotBlank()) PianoHostBinding.bind(preferences, mediaKey, bleKey)
        AccountRecoveryStore.save(preferences)
    }

    fun bindAllToAccount(appId: String) {
        if (appId.isBlank()) return
        // Only rows with a blank owner are claimed. Because the copy already carries appId,
        // bindOwner does not substitute the 设备ID. Each save rewrites the whole table once per row.
        bluetooth().filter { it.ownerAppId.isBlank() }
            .forEach { saveBluetooth(it.copy(ownerAppId = appId)) }
        network().filter { it.ownerAppId.isBlank() }
            .forEach { saveNetwork(it.copy(ownerAppId = appId)) }
    }

    /**
     * 合并列表：同地址覆盖，新的放后面。
     *
     * 工具说明：当前文件→列表更新。
     * 给小白的说明：这里会把同地址旧记录去掉再加新记录。
     */
    private fun merge(old: List<DeviceProfile>, add: DeviceProfile): List<DeviceProfile> {
        // Example: rows [A, B] merged with a new b (same address as B, different case) give [A,
        // b].
        val rest = old.filterNot{ it.address.equals(add.address, true) }.toMutableList()
        rest.add(add)
        return rest
    }
    /**
     * 列表序列化：逐行写入字段（address|name|random|ownerAppId）。
     *
     * 工具说明：当前文件→配对表数据存储格式。
     * 给小白的说明：这里会把设备列表保存成一行一行的格式。
     */
    private fun encode(xs: List<DeviceProfile>): String {
        // Rows are separated by newlines and fields by '|', in the order decode reads them back.
        return xs.joinToString("\n") {
            "${it.address}|${it.name}|${it.random}|${it.ownerAppId}"
        }
    }
    /**
     * 列表反序列化：按行解析并补齐默认值，归属 APP 可缺省为空。
     *
     * 工具说明：当前文件→配对表数据读取。
     * 给小白的说明：这里会把保存的设备列表再还原成对象。
     */
    private fun decode(raw: String, mode: String): List<DeviceProfile> =
        raw.lines()
            .filter { it.contains('|') }
            .mapNotNull {
                // Lines without '|' are skipped. A missing random or owner field becomes an empty
                // string, so a row holding only address|name still loads.
                val p = it.split('|')
                if (p.size < 2) null
                else DeviceProfile(
                    mode = mode,
                    name = p[1],
                    address = p[0],
                    random = p.getOrElse(2){""},
                    ownerAppId = p.getOrElse(3){""}
                )
            }

    /**
     * An UNBOUND or already-set owner is kept. Only a blank owner takes the 设备ID value, and it
     * stays blank if that preference is missing.
     */
    private fun bindOwner(d: DeviceProfile): DeviceProfile {
        if(d.ownerAppId == UNBOUND) return d
        if(d.ownerAppId.isNotBlank()) return d
        return d.copy(ownerAppId = preferences.getString("设备ID", "") ?: "")
    }

    /**
     * Any mode other than "network" goes to the bluetooth table. bindOwner is skipped, so the
     * owner is stored exactly as given.
     */
    private fun saveRaw(d: DeviceProfile) {
        if(d.mode == "network") saveNetworkRaw(d) else saveBluetoothRaw(d)
    }

    private fun saveBluetoothRaw(d: DeviceProfile) {
        preferences.edit().putString(BLE_TABLE, encode(merge(bluetooth(), d))).apply()
        AccountRecoveryStore.save(preferences)
    }

    private fun saveNetworkRaw(d: DeviceProfile) {
        preferences.edit().putString(NETWORK_TABLE, encode(merge(network(), d))).apply()
        AccountRecoveryStore.save(preferences)
    }

    companion object {
        const val BLUETOOTH = "bluetooth"
        const val NETWORK = "network"
        const val SHARED_OWNER = "SHARED_IMPORT"
        const val UNBOUND = "UNBOUND"
        private const val BLE_TABLE = "蓝牙设备配对表"
        private const val NETWORK_TABLE = "网络设备配对表"
        private const val KEY_BLE_ADDR = "蓝牙默认设备"
        private const val KEY_NET_ADDR = "网络默认设备"
        private const val KEY_BLE_NAME = "BLE蓝牙名称"
    }
}
