/*
 * Stores the flag as "1" or "0", and any other or missing value means enabled.
 */
package com.velritra.native421

object MidiTransferSettings {
    const val PREFERENCE_KEY = "MIDI2FIL"

    fun isEnabled(storedValue: String?): Boolean = storedValue != "0"

    fun storedValue(enabled: Boolean): String = if (enabled) "1" else "0"
}
