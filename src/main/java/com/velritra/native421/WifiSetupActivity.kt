/*
 * Wi-Fi setup: picks the piano's Wi-Fi module, the SSID and password, and runs
 * NetworkChannelProvisioner over Bluetooth. The stage actions (AdvanceFromWifiAction and the others)
 * step the provisioner through this screen.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

class WifiSetupActivity : LocalizedActivity() {
    /**
     * The engine reports from Bluetooth callbacks as well as from its timers, so every report is
     * moved onto the UI thread. Success means the piano is saved and the host switch is under way.
     */
    private val provisioner by lazy {
        NetworkChannelProvisioner(this,
            { stage -> runOnUiThread { status.text = stage } },
            { ok, message -> runOnUiThread { finished(ok, message) } })
    }
    private lateinit var status: TextView
    private lateinit var modules: ArrayAdapter<String>
    private val moduleAddresses = ArrayList<String>()
    /** The module's scanned address: the BLE address and, as one device id, the host's MAC. */
    private var moduleAddress = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_setup_modern)
        status = findViewById(R.id.status)
        status.setText(R.string.network_channel_idle)
        intent.getStringExtra(NetworkPianoReprovision.EXTRA_KEPT_NAME)?.let { field(R.id.device_name).setText(it) }
        WifiCredentialStore.lastSaved(this)?.let { (ssid, password) -> fillWifi(ssid, password) }
        modules = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        val list = findViewById<ListView>(R.id.list)
        list.adapter = modules
        list.setOnItemClickListener { _, _, position, _ -> pickModule(moduleAddresses[position]) }
        findViewById<Button>(R.id.scan).setOnClickListener { scanModules() }
        findViewById<Button>(R.id.scan_wifi).setOnClickListener { scanWifi() }
        findViewById<Button>(R.id.start).setOnClickListener { start() }
        findViewById<Button>(R.id.stop).setOnClickListener {
            provisioner.cancel()
            running(false)
            status.setText(R.string.network_channel_idle)
        }
        findViewById<Button>(R.id.back).setOnClickListener { finish() }
        running(false)
    }

    override fun onDestroy() {
        provisioner.cancel()
        app().connection.ble.onDevice = null
        super.onDestroy()
    }

    internal fun advanceAtCommand() = provisioner.advanceAtCommand()

    internal fun subscriptionTimeout() = provisioner.subscriptionTimeout()

    private fun app() = application as PianoApplication

    private fun field(id: Int) = findViewById<EditText>(id)

    private fun fillWifi(ssid: String, password: String?) {
        field(R.id.wifi_name).setText(ssid)
        if (password != null) field(R.id.wifi_password).setText(password)
    }

    /** Lists the Wi-Fi modules (WF24-BLE… and BT24-BLE…) the scan reports, once each. */
    private fun scanModules() {
        val ble = app().connection.ble
        ble.onDevice = { d ->
            runOnUiThread {
                if (d.address !in moduleAddresses) {
                    moduleAddresses += d.address
                    modules.add("${d.name} · ${d.address}")
                }
            }
        }
        ble.startScan()
        findViewById<View>(R.id.list).postDelayed({ ble.stopScan() }, 5_000L)
    }

    /** The name and Wi-Fi this piano had before take the place of the last ones typed. */
    private fun pickModule(address: String) {
        app().connection.ble.stopScan()
        moduleAddress = address.uppercase()
        val prefs = app().state.prefs
        val name = field(R.id.device_name)
        if (name.text.isBlank()) name.setText(prefs.getString("待配网名称$moduleAddress", "").orEmpty())
        WifiCredentialStore.lastForHost(this, moduleAddress)?.let { (ssid, password) -> fillWifi(ssid, password) }
        status.text = "${getString(R.string.network_channel_hint)}\n$address"
    }

    /** Offers the networks in reach, strongest first, and warns when one is on 5 GHz only. */
    private fun scanWifi() {
        val wifi = applicationContext.getSystemService(WifiManager::class.java)
        @Suppress("DEPRECATION")
        wifi.startScan()
        @Suppress("DEPRECATION")
        val results = runCatching { wifi.scanResults }.getOrDefault(emptyList())
            .filter { !it.SSID.isNullOrBlank() }
        val ssids = results.map { it.SSID to it }.sortedWith(ScanResultLevelDescending()).map { it.first }.distinct()
        if (ssids.isEmpty()) {
            Toast.makeText(this, "No Wi-Fi network found", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.network_channel_ssid_hint)
            .setItems(ssids.toTypedArray()) { _, which ->
                val ssid = ssids[which]
                fillWifi(ssid, WifiCredentialStore.passwordForHost(this, moduleAddress, ssid)
                    ?: WifiCredentialStore.passwordFor(this, ssid))
                if (WifiBandPolicy.hasOnlyFiveGhz(results.filter { it.SSID == ssid }.map { it.frequency })) {
                    status.text = "\"$ssid\" is on 5 GHz only; the piano joins 2.4 GHz networks only. Pick a 2.4 GHz network."
                }
            }
            .show()
    }

    private fun start() {
        if (moduleAddress.isBlank()) {
            status.setText(R.string.device_not_selected)
            return
        }
        val name = field(R.id.device_name).text.toString().trim().ifBlank { getString(R.string.device_default_name) }
        running(true)
        provisioner.start(moduleAddress, moduleAddress, name,
            field(R.id.wifi_name).text.toString(), field(R.id.wifi_password).text.toString())
    }

    private fun finished(ok: Boolean, message: String) {
        running(false)
        status.text = if (ok) getString(R.string.device_waiting_host) else message
    }

    private fun running(active: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = if (active) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.start).isEnabled = !active
        findViewById<Button>(R.id.stop).isEnabled = active
    }
}
