/*
 * Builds an "ssid,password" line ending in CRLF, or null when the trimmed SSID is blank or the
 * password empty.
 */
package com.velritra.native421

object WifiRecoveryCommand {
    fun reconnect(credentials: WifiRecoveryCredentials?): String? {
        val ssid = credentials?.ssid?.trim().orEmpty()
        val password = credentials?.password.orEmpty()
        if (ssid.isBlank() || password.isEmpty()) return null
        return "$ssid,$password\r\n"
    }
}
