/*
 * The device list: the saved network and Bluetooth pianos with their online state, the default
 * device, binding to the app account, sharing, re-provisioning and removal. The row actions
 * (DeviceRowUnbindAction and its legacy twin) reach it through the members below.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class DeviceManagementActivity : LocalizedActivity() {
    private lateinit var app: PianoApplication
    private lateinit var store: DeviceProfileStore
    private lateinit var deviceList: LinearLayout
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices_modern)
        app = application as PianoApplication
        store = DeviceProfileStore(app.state.prefs)
        deviceList = findViewById(R.id.device_list)
        findViewById<Button>(R.id.add_wifi).setOnClickListener { startActivity(Intent(this, WifiSetupActivity::class.java)) }
        findViewById<Button>(R.id.add).setOnClickListener { scanBluetooth() }
        findViewById<Button>(R.id.import_piano).setOnClickListener {
            val input = EditText(this)
            AlertDialog.Builder(this)
                .setTitle(R.string.identity_piano_label)
                .setView(input)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_continue) { _, _ -> importCodes(input.text.toString()) }
                .show()
        }
        findViewById<Button>(R.id.device_buy_guide).setOnClickListener { PianoPurchaseGuide.show(this) }
        findViewById<Button>(R.id.back).setOnClickListener { finish() }
        // Share codes handed over by ShareImportActivity.
        intent.getStringExtra("import_share_codes")?.let { importCodes(it) }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun bindDevice(profile: DeviceProfile) {
        // bindToAccount refuses a piano bound to another account, and a blank app id.
        runCatching { store.bindToAccount(profile, app.social.appId) }.onFailure { toast(it.message.orEmpty()) }
        render()
    }

    fun confirmUnbind(profile: DeviceProfile) {
        AlertDialog.Builder(this)
            .setTitle(profile.name)
            .setMessage("Unbind this piano from your app account?")
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_continue) { _, _ ->
                runCatching { store.unbindFromAccount(profile, app.social.appId) }.onFailure { toast(it.message.orEmpty()) }
                render()
            }
            .show()
    }

    /**
     * One row per physical piano (a Bluetooth profile sharing a network address is left out, as on
     * the profile screen), online first, then the defaults, the current device and the name.
     */
    private fun render() {
        val prefs = app.state.prefs
        val defaultNet = prefs.getString("网络默认设备", "").orEmpty()
        val defaultBt = prefs.getString("蓝牙默认设备", "").orEmpty()
        val online = { p: DeviceProfile ->
            if (p.mode == DeviceProfileStore.NETWORK) app.connection.isHostOnline(p.address)
            else p.address.equals(defaultBt, true) && app.connection.ble.isConnected
        }
        val network = store.network()
        val devices = (network + store.bluetooth().filter { bt -> network.none { it.address.equals(bt.address, true) } })
            .sortedWith(DeviceNameTiebreak(CurrentDeviceTiebreak(
                DefaultDeviceTiebreak(compareByDescending<DeviceProfile> { online(it) }, defaultNet, defaultBt),
                app.state.currentDevice)))
        deviceList.removeAllViews()
        devices.forEach { p ->
            val isDefault = p.address.equals(if (p.mode == DeviceProfileStore.NETWORK) defaultNet else defaultBt, true)
            deviceList.addView(deviceRow(p, online(p), isDefault))
        }
        findViewById<TextView>(R.id.device_status).text = if (devices.isEmpty()) getString(R.string.device_not_added)
        else getString(R.string.device_status_format, devices.size, devices.count(online))
    }

    private fun deviceRow(p: DeviceProfile, online: Boolean, isDefault: Boolean): LinearLayout {
        val appId = app.social.appId
        val network = p.mode == DeviceProfileStore.NETWORK
        val unbound = p.ownerAppId.isBlank() || p.ownerAppId == DeviceProfileStore.UNBOUND
        val boundToCurrent = p.ownerAppId.equals(appId, true)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag = p.address
            setBackgroundResource(if (isDefault) R.drawable.bg_modern_default_on else R.drawable.bg_modern_card)
            setPadding(14, 12, 14, 12)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = 8 }
        }
        val head = LinearLayout(this).apply { isBaselineAligned = false }
        head.addView(ImageView(this).apply {
            setImageResource(when {
                p.ownerAppId == DeviceProfileStore.SHARED_OWNER -> R.drawable.ic_device_shared_piano
                network -> R.drawable.ic_device_wifi_piano
                else -> R.drawable.ic_device_bluetooth_piano
            })
        })
        val owner = when {
            unbound -> "Not bound"
            boundToCurrent -> "Bound to this account"
            else -> "Bound to another account"
        }
        head.addView(TextView(this).apply {
            text = "${p.name.ifBlank { p.address }} · ${getString(if (online) R.string.device_online else R.string.device_offline)}" +
                (if (isDefault) " · Default" else "") + "\n${p.address} · $owner"
            setTextColor(getColor(if (online) R.color.modern_success else R.color.modern_text_secondary))
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        head.addView(action("Delete") { confirmDelete(p) }.apply {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_trash_modern, 0, 0, 0)
        })
        row.addView(head)
        val actions = LinearLayout(this)
        if (!isDefault) actions.addView(action("Set default") { makeDefault(p) })
        actions.addView(action(if (boundToCurrent) "Unbind" else "Bind",
            if (network) DeviceRowUnbindAction(unbound, this, p, boundToCurrent)
            else LegacyDeviceRowUnbindAction(unbound, this, p, boundToCurrent)))
        actions.addView(action("Share") { share(p) })
        if (network) actions.addView(action("Re-provision") { NetworkPianoReprovision.removeAndOpenSetup(this, app, p.address) })
        row.addView(actions)
        return row
    }

    private fun action(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        textSize = 12f
        minWidth = 0
        minimumWidth = 0
        setPadding(12, 0, 12, 0)
        setOnClickListener { onClick() }
    }

    /** Makes the piano the default and connects to it over its own transport. */
    private fun makeDefault(p: DeviceProfile) {
        store.setDefault(p)
        app.state.currentDevice = p.address
        if (p.mode == DeviceProfileStore.NETWORK) {
            app.state.networkDevice = p.address
            app.state.networkRandom = p.random
            app.connection.connectNetwork(p.address, p.name, p.random)
        } else {
            val adapter = getSystemService(BluetoothManager::class.java)?.adapter
            runCatching { app.connection.ble.connect(adapter!!.getRemoteDevice(p.address)) }.onFailure { toast(it.message.orEmpty()) }
        }
        render()
    }

    private fun confirmDelete(p: DeviceProfile) {
        AlertDialog.Builder(this)
            .setTitle(p.name)
            .setMessage("Delete this piano from the app?")
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_continue) { _, _ ->
                if (p.mode == DeviceProfileStore.NETWORK) store.removeNetwork(p.address) else store.removeBluetooth(p.address)
                NetworkPianoReprovision.purgeRemovedDevice(app, p.address)
                WifiCredentialStore.clearForHost(this, p.address)
                render()
            }
            .show()
    }

    private fun share(p: DeviceProfile) {
        runCatching { PianoConfigShareCodec.encode(p) }
            .onSuccess { code ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.device_share_message, p.name, code))
                startActivity(Intent.createChooser(send, p.name))
            }
            .onFailure { toast(it.message.orEmpty()) }
    }

    /** Imported pianos keep the sharer's binding out: they are saved as shared. */
    private fun importCodes(text: String) {
        runCatching { PianoConfigShareCodec.decodeMany(text) }
            .onSuccess { profiles ->
                profiles.map { it.copy(ownerAppId = DeviceProfileStore.SHARED_OWNER) }.forEach {
                    if (it.mode == DeviceProfileStore.NETWORK) store.saveNetwork(it) else store.saveBluetooth(it)
                }
                toast("Imported ${profiles.size} piano(s)")
                render()
            }
            .onFailure { toast(it.message ?: "This is not a piano share code") }
    }

    /** Scans for Bluetooth pianos for a few seconds, then offers the ones found. */
    private fun scanBluetooth() {
        val ble = app.connection.ble
        val found = LinkedHashMap<String, OriginalBleTransport.ScanDevice>()
        ble.onDevice = { d -> runOnUiThread { found[d.address] = d } }
        ble.startScan()
        toast(getString(R.string.connect_devices))
        handler.postDelayed({
            ble.stopScan()
            ble.onDevice = null
            val devices = found.values.toList()
            if (isFinishing) return@postDelayed
            if (devices.isEmpty()) {
                toast("No piano found nearby")
                return@postDelayed
            }
            AlertDialog.Builder(this)
                .setTitle(R.string.connect_devices)
                .setItems(devices.map { "${it.name} · ${it.address}" }.toTypedArray()) { _, which ->
                    val d = devices[which]
                    val profile = DeviceProfile(DeviceProfileStore.BLUETOOTH, d.name, d.address)
                    store.saveBluetooth(profile)
                    makeDefault(profile)
                }
                .show()
        }, 3_000L)
    }
}
