/*
 * Decides where playback goes for a source name and output mode. resolve falls back to PHONE when
 * the stored value matches no mode, and effectiveMode folds sendsToPiano and usesPhoneSpeaker into
 * one mode.
 */
package com.velritra.native421

object PhoneOutputPolicy {
    const val PREFERENCE_KEY = "PHONE输出"

    fun resolve(
        storedValue: String?,
        legacySpeakerEnabled: Boolean,
        hasLegacySetting: Boolean
    ): PhoneOutputMode = PhoneOutputMode.fromStored(storedValue) ?: PhoneOutputMode.PHONE

    /**
     * Listed hardware sources always reach the piano, Phone/Pad does unless the mode is PHONE, and
     * any other name never does.
     */
    fun sendsToPiano(
        source: String,
        phoneOutput: PhoneOutputMode
    ): Boolean = when (source) {
        "USB stick", "无线MIDI", "TF CARD", "HQ盒子", "SX盒子" -> true
        "Phone/Pad" -> phoneOutput != PhoneOutputMode.PHONE
        else -> false
    }

    fun usesPhoneSpeaker(
        source: String,
        phoneOutput: PhoneOutputMode
    ): Boolean = when (source) {
        "Phone/Pad" -> phoneOutput != PhoneOutputMode.PIANO
        "BT AUDIO" -> true
        else -> false
    }

    /**
     * Example: Phone/Pad with BOTH sets both flags and gives BOTH; BT AUDIO gives PHONE; an
     * unknown source sets neither flag and also yields PHONE.
     */
    fun effectiveMode(
        source: String,
        phoneOutput: PhoneOutputMode
    ): PhoneOutputMode {
        val piano = sendsToPiano(source, phoneOutput)
        val phone = usesPhoneSpeaker(source, phoneOutput)
        return when {
            piano && phone -> PhoneOutputMode.BOTH
            piano -> PhoneOutputMode.PIANO
            else -> PhoneOutputMode.PHONE
        }
    }
}
