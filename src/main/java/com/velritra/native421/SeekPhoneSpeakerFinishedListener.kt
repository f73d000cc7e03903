/*
 * Forwards the phone speaker's finished event to MainActivity.handlePhoneSpeakerFinished.
 */
package com.velritra.native421

internal class SeekPhoneSpeakerFinishedListener(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.handlePhoneSpeakerFinished()
    }
}
