/*
 * Builds comma-separated argument strings for Wi-Fi and MQTT setup commands, and checks reply text
 * for a connected Wi-Fi state.
 */
package com.velritra.native421

import java.util.Locale

object WifiProvisioningCommands {
    const val MQTT_CONNECTION_CONFIG = ""

    fun connect(config: PianoNetworkConfig.BrokerConfig, host: String = PianoNetworkConfig.normalizeHost(config.host)) =
        "$host,${config.port},1"

    fun subscriptions(mac: String, random: String) = listOf("$mac$random,2", "$mac,2")

    fun cwjap(ssid: String, password: String, quoted: Boolean): String =
        if (quoted) "${quote(ssid)},${quote(password)}" else "$ssid,$password"

    /**
     * Backslashes are escaped before quotes so the added escapes are not doubled, e.g. a"b becomes
     * "a\"b".
     */
    private fun quote(s: String): String = "\"${s.replace("\\", "\\\\").replace("\"", "\\\"")}\""

    fun wifiHasIp(response: String): Boolean {
        val upper = response.uppercase(Locale.ROOT)
        return upper.contains("") ||
            upper.contains("WIFI CONNECTED") ||
            upper.contains("WIFI GOT IP") ||
            Regex("""CWSTATE:\s*[23](?:\s*,|\s*$)""").containsMatchIn(upper)
    }
}
