/*
 * Runs a time-limited Bluetooth LE scan that collects device addresses into a shared set, so
 * callers can ask whether a given address is nearby. scan registers a callback and posts a timer
 * on the main looper, and finishScan stops the scanner, stamps the finish time and pushes a
 * snapshot to onUpdated. The found set is guarded by its own lock because scan callbacks and
 * readers can run on different threads. A scan within the freshness window only re-delivers the
 * cached set.
 */
package com.velritra.native421

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

object NearbyHostScanner {
    const val SCAN_DURATION_MS = 6000L
    private const val FRESH_MS = 20_000L
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds addresses in upper case, for the current or most recent scan only.
     */
    private val found = mutableSetOf<String>()
    @Volatile private var activeScanner: BluetoothLeScanner? = null
    @Volatile private var activeCallback: ScanCallback? = null
    private var activeTimer: Runnable? = null
    @Volatile private var lastScanAt = 0L
    @Volatile private var scanning = false
    @Volatile var onUpdated: ((Set<String>) -> Unit)? = null

    fun addresses(): Set<String> = synchronized(found) { found.toSet() }

    /**
     * Blank input is never nearby, and the comparison ignores case.
     */
    fun isNearby(address: String): Boolean = address.isNotBlank() && synchronized(found) {
        found.any { it.equals(address, ignoreCase = true) }
    }

    fun hasResult(): Boolean = lastScanAt > 0L

    /**
     * For example, after a scan finishes at time t, a call at t+15000 is fresh, while one at
     * t+20000 is not.
     */
    fun isFresh(): Boolean = lastScanAt > 0L && System.currentTimeMillis() - lastScanAt < FRESH_MS

    fun scan(context: Context, force: Boolean = false) {
        // Only one scan runs at a time, and an overlapping call returns without notifying.
        if (scanning) return
        if (!force && isFresh()) {
            notifyUpdated()
            return
        }
        // Missing permission, a disabled adapter or no LE scanner all return silently, leaving
        // lastScanAt and listeners untouched.
        if (!hasPermission(context)) return
        val manager = context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter = manager?.adapter ?: return
        if (!bluetoothAdapter.isEnabled) return
        val scanner = bluetoothAdapter.bluetoothLeScanner ?: return
        // Cleared before starting, so readers see a growing partial set while the scan runs.
        synchronized(found) { found.clear() }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val address = runCatching { result.device?.address }.getOrNull().orEmpty()
                if (address.isBlank()) return
                synchronized(found) { found.add(address.uppercase()) }
            }

            // A failure ends the scan early on the main thread, and finishScan removes the pending
            // timer.
            override fun onScanFailed(errorCode: Int) {
                main.post { finishScan() }
            }
        }
        scanning = true
        activeScanner = scanner
        activeCallback = callback
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            scanner.startScan(null, settings, callback)
        } catch (_: Exception) {
            // The state is reset without posting a timer or stamping lastScanAt, so a later call
            // can retry right away.
            scanning = false
            activeScanner = null
            activeCallback = null
            return
        }
        activeTimer = Runnable { finishScan() }
        main.postDelayed(activeTimer!!, SCAN_DURATION_MS)
    }

    private fun finishScan() {
        // Removing the timer keeps finishScan from running a second time after an early failure.
        activeTimer?.let(main::removeCallbacks)
        activeTimer = null
        val scanner = activeScanner
        val callback = activeCallback
        activeScanner = null
        activeCallback = null
        if (scanner != null && callback != null) {
            runCatching { scanner.stopScan(callback) }
        }
        scanning = false
        // Stamped even when the scan failed, so unforced calls skip rescanning for FRESH_MS.
        lastScanAt = System.currentTimeMillis()
        Log.d("VelriTra-Nearby", "Nearby scan finished: ${addresses().joinToString(",")}")
        notifyUpdated()
    }

    private fun notifyUpdated() {
        val addresses = addresses()
        onUpdated?.invoke(addresses)
    }

    private fun hasPermission(context: Context): Boolean {
        // Android 12 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while earlier
        // versions need fine location.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }
}
