/*
 * Reports whether the active network uses Wi-Fi transport, and returns false when there is no
 * active network or its capabilities are unavailable.
 */
package com.velritra.native421

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkTypePolicy {
    fun isWifi(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
