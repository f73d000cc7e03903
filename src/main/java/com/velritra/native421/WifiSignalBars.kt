/*
 * Turns the active network's signal into a 0..4 bar count: Wi-Fi by RSSI thresholds, cellular by
 * the telephony level, anything else as 0.
 */
package com.velritra.native421

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

object WifiSignalBars {
    fun current(context: Context): Int {
        return try {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network or capabilities yields 0 bars.
            val network = connectivity.activeNetwork ?: return 0
            val capabilities = connectivity.getNetworkCapabilities(network)
                ?: return 0
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    // From Q on, RSSI comes from the capabilities' transport info; earlier
                    // releases read the Wi-Fi manager's connection info.
                    val wifiInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        capabilities.transportInfo as? WifiInfo
                    } else {
                        @Suppress("DEPRECATION")
                        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                            .connectionInfo
                    } ?: return 0
                    forRssi(wifiInfo.rssi)
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    mobileLevel(context)
                }
                else -> 0
            }
        } catch (_: RuntimeException) {
            // Runtime failures from services or casts yield 0 instead of propagating.
            0
        }
    }

    // Maps an RSSI value in dBm to a 0..4 bar count.
    fun forRssi(rssi: Int): Int = when {
        // Checked top-down, so -70 dBm fails -67, passes -75 and gives 2 bars.
        rssi >= -55 -> 4
        rssi >= -67 -> 3
        rssi >= -75 -> 2
        rssi >= -90 -> 1
        else -> 0
    }

    fun mobileLevel(context: Context): Int {
        return try {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return 0
            // Before P this method always returns 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0
            // The level is clamped to 0..4 to match the Wi-Fi scale; a null strength gives 0.
            telephony.signalStrength?.level?.coerceIn(0, 4) ?: 0
        } catch (_: RuntimeException) {
            0
        }
    }
}
