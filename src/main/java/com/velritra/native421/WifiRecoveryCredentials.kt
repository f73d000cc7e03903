/*
 * Holds a Wi-Fi network name and password together as one value.
 */
package com.velritra.native421

data class WifiRecoveryCredentials(
    val ssid: String,
    val password: String,
)
