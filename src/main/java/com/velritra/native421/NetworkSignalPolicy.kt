/*
 * Chooses the bar count, colour and description for the Wi-Fi icon from mode, app and piano online
 * state. Checks run in order, so Bluetooth mode wins over any online flags.
 */
package com.velritra.native421

/**
 * Bluetooth mode masks signal quality to four stable grey bars.
 * Internet mode exposes three truth states: offline, online with measured bars,
 * or app online but piano unavailable.
 */
object NetworkSignalPolicy {
    fun resolve(
        networkMode: Boolean,
        appOnline: Boolean,
        hostOnline: Boolean,
        measuredBars: Int
    ): NetworkSignalPresentation {
        if (!networkMode) {
            return NetworkSignalPresentation(4, false, false, "Bluetooth mode, WiFi icon fixed at four grey bars")
        }
        if (!appOnline) {
            return NetworkSignalPresentation(1, false, false, "Internet mode, app offline, minimum grey")
        }
        // Out-of-range measurements are clamped; for example 0 shows one bar and 7 shows four.
        val bars = measuredBars.coerceIn(1, 4)
        // Here green and white are always opposite, while the earlier branches set both false,
        // meaning grey.
        return NetworkSignalPresentation(
            bars = bars,
            green = hostOnline,
            white = !hostOnline,
            description = "Internet mode, app online, piano " + (if (hostOnline) "online" else "offline") + ", signal $bars/4"
        )
    }
}
