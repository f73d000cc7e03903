/*
 * Results of ReceiverRecoveryPolicy.resolve, from already online to the first missing requirement.
 */
package com.velritra.native421

internal enum class ReceiverRecoveryAvailability {
    ALREADY_ONLINE, READY, WRONG_TRANSPORT, MISSING_BLUETOOTH_ADDRESS, BLUETOOTH_DISABLED, MISSING_BLUETOOTH_PERMISSION
}
