/*
 * A Bluetooth piano under Robolectric's Bluetooth shadows: a device named WF24-BLE… whose GATT
 * offers the FFE0 service with the FFE1 write+notify characteristic and its CCCD. connect finds it
 * through the app's scan, connects the app's BLE transport to it and drives the GATT callback
 * through the set-up chain; notify sends bytes from the piano as one notification.
 */
package com.velritra.native421

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class BluetoothPiano(private val context: Context, val address: String, val name: String = "WF24-BLE-$address") {
    private val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java).adapter
    lateinit var gatt: BluetoothGatt
        private set
    val characteristic = BluetoothGattCharacteristic(
        UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply { addCharacteristic(characteristic) }

    /**
     * Advertises among another device, lets the app's scan report it, then connects the transport
     * to the address the scan reported, as a screen would.
     */
    fun connect(ble: OriginalBleTransport): List<OriginalBleTransport.ScanDevice> {
        shadowOf(adapter).setEnabled(true)
        val found = ArrayList<OriginalBleTransport.ScanDevice>()
        val headphones = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(headphones).setName("Headphones")
        val piano = adapter.getRemoteDevice(address)
        shadowOf(piano).setName(name)
        // The shadow scanner reports the advertisers it holds when a scan starts.
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(ScanResult(headphones, null, -70, 0L))
        scanner.addScanResult(ScanResult(piano, null, -50, 0L))
        ble.onDevice = { found += it }
        ble.startScan()
        ble.stopScan()
        val device = adapter.getRemoteDevice(found.first().address)
        ble.connect(device)
        gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(service)
        // Connected → services → CCCD write → MTU → ready; the shadow answers each step at once.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return found
    }

    fun notify(bytes: ByteArray) {
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, bytes)
    }

    fun written(): ByteArray? = shadowOf(gatt).latestWrittenBytes
}

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
