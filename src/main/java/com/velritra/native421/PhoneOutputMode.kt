/*
 * Output targets with their stored strings; fromStored maps a stored string back, or gives null
 * when none matches.
 */
package com.velritra.native421

enum class PhoneOutputMode(
    val storedValue: String
) {
    PIANO("piano"),
    PHONE("phone"),
    BOTH("both");

    companion object {
        fun fromStored(value: String?): PhoneOutputMode? =
            entries.firstOrNull { mode -> mode.storedValue == value }
    }
}
