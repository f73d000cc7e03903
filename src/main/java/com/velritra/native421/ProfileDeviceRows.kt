/*
 * Merges network and Bluetooth piano profiles into one list of display rows. Bluetooth duplicates
 * are dropped, each profile is mapped through the caller's callbacks for reachability and TF/USB
 * counts, and the rows are then sorted.
 */
package com.velritra.native421

/**
 * Pure presentation model for the list of pianos.
 *
 * AP and Bluetooth pianos share a canonical device-id namespace. One physical
 * piano must therefore collapse to one row. Online state is mode-specific:
 * AP depends on the current Wi-Fi host; BLE depends on the current real GATT
 * connection, not merely on a remembered default address.
 *
 * The default is tracked separately per transport.
 */
object ProfileDeviceRows {
    fun build(
        networkDevices: List<DeviceProfile>,
        bluetoothDevices: List<DeviceProfile>,
        currentDevice: String,
        defaultNetwork: String,
        defaultBluetooth: String,
        bleConnected: Boolean,
        hostOnline: (String) -> Boolean,
        tfCount: (String) -> Int,
        usbCount: (String) -> Int,
    ): List<ProfileDeviceRow> {
        // A Bluetooth profile is hidden when any network profile shares its address, ignoring
        // case, so the network row is the one kept.
        val visibleBluetooth = bluetoothDevices.filter { bt ->
            networkDevices.none { net -> net.address.equals(bt.address, true) }
        }
        // Rows sort online first, then default, then current, then by name ascending. A blank name
        // becomes "Piano " plus the address's last five characters, for example "Piano EE:FF".
        return (networkDevices + visibleBluetooth).map { profile ->
            val network = profile.mode == "network"
            // Transport follows the profile's mode field. A row whose mode is not "network" is
            // online only when it is the Bluetooth default and bleConnected is true.
            val transportDefault = if (network) {
                profile.address.equals(defaultNetwork, true)
            } else {
                profile.address.equals(defaultBluetooth, true)
            }
            ProfileDeviceRow(
                name = profile.name.ifBlank { "Piano ${profile.address.takeLast(5)}" },
                address = profile.address,
                network = network,
                online = if (network) hostOnline(profile.address) else transportDefault && bleConnected,
                isDefault = transportDefault,
                isCurrent = profile.address.equals(currentDevice, true),
                ownerAppId = profile.ownerAppId,
                tfCount = tfCount(profile.address).coerceAtLeast(0),
                usbCount = usbCount(profile.address).coerceAtLeast(0),
            )
        }.sortedWith(
            compareByDescending<ProfileDeviceRow> { it.online }
                .thenByDescending { it.isDefault }
                .thenByDescending { it.isCurrent }
                .thenBy { it.name },
        )
    }
}
