/*
 * Decides whether a receiver reconnect can start, checking conditions in a fixed order and
 * returning the first one that fails.
 */
package com.velritra.native421

internal object ReceiverRecoveryPolicy {
    fun resolve(
        networkMode: Boolean,
        hostOnline: Boolean,
        bluetoothAddress: String,
        bluetoothEnabled: Boolean,
        hasBluetoothPermission: Boolean
    ): ReceiverRecoveryAvailability = when {
        // The order matters: with no address, no permission and Bluetooth off, the result is
        // MISSING_BLUETOOTH_ADDRESS, and an online host outranks everything else.
        hostOnline -> ReceiverRecoveryAvailability.ALREADY_ONLINE
        !networkMode -> ReceiverRecoveryAvailability.WRONG_TRANSPORT
        bluetoothAddress.isBlank() -> ReceiverRecoveryAvailability.MISSING_BLUETOOTH_ADDRESS
        !hasBluetoothPermission -> ReceiverRecoveryAvailability.MISSING_BLUETOOTH_PERMISSION
        !bluetoothEnabled -> ReceiverRecoveryAvailability.BLUETOOTH_DISABLED
        else -> ReceiverRecoveryAvailability.READY
    }
}
