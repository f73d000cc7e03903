/*
 * Local piano output needs Bluetooth, or a direct peer link on the same public IP; otherwise
 * output falls back to PHONE whatever mode was requested.
 */
package com.velritra.native421

object PhonePianoTransportPolicy {
    fun allowsLocalPiano(
        bluetoothConnected: Boolean,
        samePublicIp: Boolean,
        peerDirectConnected: Boolean
    ): Boolean = bluetoothConnected || samePublicIp && peerDirectConnected

    fun outputForUnavailableLocal(
        requestedMode: PhoneOutputMode
    ): PhoneOutputMode = PhoneOutputMode.PHONE
}
