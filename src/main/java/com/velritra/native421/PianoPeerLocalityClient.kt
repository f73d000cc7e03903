/*
 * Queries an HTTPS peer-status endpoint with the app client ID and a device client ID built from a
 * MAC address, then maps the JSON reply to PianoPeerLocality. The call blocks the calling thread
 * and reports failure by throwing.
 */
package com.velritra.native421

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

class PianoPeerLocalityClient {

    fun check(appClientId: String, deviceMac: String): PianoPeerLocality {
        // For example, "aa-bb-cc-dd-ee-ff" becomes "WFIDAA:BB:CC:DD:EE:FF".
        val deviceClientId = "WFID" + deviceMac.trim().uppercase(Locale.ROOT).replace("-", ":")
        val url = "https://www.vendor.example/peer-gateway/peer-status" +
            "?appClientId=${encode(appClientId)}&deviceClientId=${encode(deviceClientId)}"
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 8000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "VendorApp-Android/1.0")
        val code = connection.responseCode
        val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            .orEmpty()
        // A non-2xx status, or an "ok" field that is not true, throws IllegalStateException.
        // Missing status fields read as false.
        if (code !in 200..299) throw IllegalStateException("Peer status HTTP $code")
        val json = JSONObject(text)
        if (!json.optBoolean("ok", false)) throw IllegalStateException(json.optString("error", "Peer status unavailable"))
        return PianoPeerLocality(
            appOnline = json.optBoolean("appOnline"),
            deviceOnline = json.optBoolean("deviceOnline"),
            samePublicIp = json.optBoolean("samePublicIp")
        )
    }

    /**
     * Form encoding turns spaces into "+", so those become "%20", while a literal plus is already
     * "%2B".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}
