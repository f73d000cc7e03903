/*
 * Passes the phone player's prepared callback, the track's length in milliseconds (both phone
 * players report that), to MainActivity.handlePhoneAudioPrepared.
 */
package com.velritra.native421

internal class SeekPhonePreparedListener(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(durationMs: Int) {
        activity.handlePhoneAudioPrepared(durationMs)
    }
}
