/*
 * Holds media audio focus for phone playback. request asks for AUDIOFOCUS_GAIN as music media and
 * reports whether it was granted; abandon gives it back. Both may be called repeatedly, and
 * abandon before any request does nothing. Losing focus to another app is not acted on.
 */
package com.velritra.native421

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

class PianoMediaAudioFocus(context: Context) {
    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val listener = AudioManager.OnAudioFocusChangeListener { }
    /** Built once on API 26+, because abandoning must pass the same request that was granted. */
    private val focusRequest: AudioFocusRequest? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                .setOnAudioFocusChangeListener(listener)
                .build()
        } else {
            null
        }
    /** Set by any request, so abandon also clears a request the system had not granted. */
    private var requested = false

    @Synchronized
    fun request(): Boolean {
        // Asking again while held is harmless: the system treats the same request as a renewal.
        val result =
            if (focusRequest != null) {
                audioManager.requestAudioFocus(focusRequest)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        requested = true
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    @Synchronized
    fun abandon() {
        if (!requested) return
        requested = false
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(listener)
        }
    }
}
