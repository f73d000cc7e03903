/*
 * Passes the phone decoder's prepared start position, in milliseconds, to
 * MainActivity.handlePhoneAudioPrepared.
 */
package com.velritra.native421

internal class SeekPhonePreparedListener(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(decoderStartMillis: Int) {
        activity.handlePhoneAudioPrepared(decoderStartMillis)
    }
}
