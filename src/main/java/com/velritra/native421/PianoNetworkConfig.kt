/*
 * Resolves the MQTT broker host, port and app and device logins from a region code ("0", "1" or
 * "2") kept in SharedPreferences. The two fixed regions map to constant hosts, while CUSTOM reads
 * host, port and logins from further preference keys. The context entry points first pin the
 * stored region to FIXED_SELECTION and then build a BrokerConfig, so on that path a stored CUSTOM
 * choice is overwritten before it is read. The device-region helpers only compute a code and never
 * store it.
 */
package com.velritra.native421

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.telephony.TelephonyManager

import java.util.Locale

object PianoNetworkConfig {
    const val DOMESTIC = "0"
    const val HONG_KONG = "1"
    const val CUSTOM = "2"
    /**
     * Region written by ensureRegionSelection and used whenever the stored or passed code is
     * missing or unknown.
     */
    const val FIXED_SELECTION = HONG_KONG

    const val DOMESTIC_HOST = "www.vendor-cn.example"
    const val HONG_KONG_HOST = "www.vendor.example"
    const val PORT = 1883

    const val APP_USER = "APP_PD01"
    const val APP_PASSWORD = "YOUR_APP_PASSWORD"

    const val DEVICE_USER = "DEV_PD01"
    const val DEVICE_PASSWORD = "YOUR_DEVICE_PASSWORD"

    data class BrokerConfig(
        val selection: String,
        val host: String,
        val port: Int,
        val appUsername: String,
        val appPassword: String,
        val deviceUsername: String,
        val devicePassword: String
    )

    const val PREFERENCE_KEY = "MQTT服务器"
    const val CUSTOM_HOST_KEY = "MQTT自定义主机"
    const val CUSTOM_PORT_KEY = "MQTT自定义端口"
    const val CUSTOM_APP_USER_KEY = "MQTT自定义APP用户名"
    const val CUSTOM_APP_PASSWORD_KEY = "MQTT自定义APP密码"
    const val CUSTOM_DEVICE_USER_KEY = "MQTT自定义设备用户名"
    const val CUSTOM_DEVICE_PASSWORD_KEY = "MQTT自定义设备密码"

    /**
     * Case-insensitive prefix test, so "zh", "ZH-tw" and " zh_CN " all give DOMESTIC, while null,
     * blank or any other language gives HONG_KONG.
     */
    fun selectionForLanguage(language: String?): String {
        return if ((language ?: "").trim().lowercase(Locale.ROOT).startsWith("zh")) {
            DOMESTIC
        } else {
            HONG_KONG
        }
    }

    fun selectionForCountry(networkCountry: String?, localeCountry: String?): String {
        val network = (networkCountry ?: "").trim().uppercase(Locale.ROOT)
        // A non-blank network country decides alone, so network "hk" with locale "CN" gives
        // HONG_KONG.
        if (network.isNotBlank()) {
            return if (network == "CN") DOMESTIC else HONG_KONG
        }
        val locale = (localeCountry ?: "").trim().uppercase(Locale.ROOT)
        return if (locale == "CN") DOMESTIC else HONG_KONG
    }

    fun selectionForDevice(context: Context): String {
        val networkCountry = runCatching {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            telephonyManager?.networkCountryIso
        }.getOrNull()
        val configuration = Resources.getSystem().configuration
        val locale = if (Build.VERSION.SDK_INT >= 24) {
            configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            configuration.locale
        }
        val language = locale?.language.orEmpty()
        // The first match wins, in this order: a Chinese system language, then a CN locale
        // country, then a CN network country. The network country is read with any exception
        // swallowed. Language "en" with country "CN" gives DOMESTIC.
        if (language.isNotBlank() && selectionForLanguage(language) == DOMESTIC) return DOMESTIC
        if (locale?.country.equals("CN", ignoreCase = true)) return DOMESTIC
        if (networkCountry.equals("CN", ignoreCase = true)) return DOMESTIC
        return HONG_KONG
    }

    fun ensureRegionSelection(context: Context, prefs: SharedPreferences): String {
        // Pins the stored region to the fixed selection, whatever was stored before.
        if (prefs.getString(PREFERENCE_KEY, null) != FIXED_SELECTION) {
            prefs.edit().putString(PREFERENCE_KEY, FIXED_SELECTION).apply()
        }
        return FIXED_SELECTION
    }

    fun hostForSelection(selection: String?, customHost: String? = null): String {
        return when (selection) {
            DOMESTIC -> DOMESTIC_HOST
            CUSTOM -> normalizeHost(customHost).ifBlank { HONG_KONG_HOST }
            else -> HONG_KONG_HOST
        }
    }

    fun normalizeHost(value: String?): String {
        return (value ?: "")
            .trim()
            .removePrefix("tcp://")
            .removePrefix("mqtt://")
            .substringBefore('/')
            .substringBefore(':')
            .trim()
    }

    fun normalizePort(value: String?): Int {
        // Null, non-numeric or out-of-range text gives PORT, so "8883" stays 8883 while "0",
        // "70000" and "abc" all give 1883.
        return value?.trim()?.toIntOrNull()?.takeIf { it in 1..65535 } ?: PORT
    }

    fun configForSelection(
        selection: String?,
        customHost: String? = null,
        customPort: String? = null,
        customAppUsername: String? = null,
        customAppPassword: String? = null,
        customDeviceUsername: String? = null,
        customDevicePassword: String? = null
    ): BrokerConfig {
        // Null or unknown codes become FIXED_SELECTION, so "5" yields the Hong Kong host on port
        // 1883.
        val normalizedSelection = selection?.takeIf { it == DOMESTIC || it == HONG_KONG || it == CUSTOM } ?: FIXED_SELECTION
        val isCustom = normalizedSelection == CUSTOM
        // Custom values count only for CUSTOM, and each blank one falls back to its fixed default.
        return BrokerConfig(
            selection = normalizedSelection,
            host = hostForSelection(normalizedSelection, customHost),
            port = if (isCustom) normalizePort(customPort) else PORT,
            appUsername = if (isCustom) customAppUsername.orEmpty().ifBlank { APP_USER } else APP_USER,
            appPassword = if (isCustom) customAppPassword.orEmpty().ifBlank { APP_PASSWORD } else APP_PASSWORD,
            deviceUsername = if (isCustom) customDeviceUsername.orEmpty().ifBlank { DEVICE_USER } else DEVICE_USER,
            devicePassword = if (isCustom) customDevicePassword.orEmpty().ifBlank { DEVICE_PASSWORD } else DEVICE_PASSWORD
        )
    }

    fun config(context: Context): BrokerConfig {
        val prefs = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
        // Runs before the read, so on this path config(prefs) always sees FIXED_SELECTION.
        ensureRegionSelection(context, prefs)
        return config(prefs)
    }

    fun config(prefs: SharedPreferences): BrokerConfig {
        // Missing custom keys default to DOMESTIC_HOST and the fixed port and logins, so a CUSTOM
        // selection with nothing else stored resolves to the domestic host.
        val selection = prefs.getString(PREFERENCE_KEY, FIXED_SELECTION)
        return configForSelection(
            selection = selection,
            customHost = prefs.getString(CUSTOM_HOST_KEY, DOMESTIC_HOST),
            customPort = prefs.getString(CUSTOM_PORT_KEY, PORT.toString()),
            customAppUsername = prefs.getString(CUSTOM_APP_USER_KEY, APP_USER),
            customAppPassword = prefs.getString(CUSTOM_APP_PASSWORD_KEY, APP_PASSWORD),
            customDeviceUsername = prefs.getString(CUSTOM_DEVICE_USER_KEY, DEVICE_USER),
            customDevicePassword = prefs.getString(CUSTOM_DEVICE_PASSWORD_KEY, DEVICE_PASSWORD)
        )
    }

    /**
     * Each context helper reloads preferences, so reading host and then port resolves everything
     * twice.
     */
    fun host(context: Context): String = config(context).host

    fun port(context: Context): Int = config(context).port

    fun serverUri(config: BrokerConfig): String = "tcp://${config.host}:${config.port}"

    fun serverUri(context: Context): String = serverUri(config(context))
}
