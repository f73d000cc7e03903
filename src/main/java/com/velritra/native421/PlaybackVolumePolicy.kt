/*
 * Converts playback volume between stored levels, a 0..1 gain and the protocol scale.
 */
package com.velritra.native421

/**
 * 播放音量：0..99，默认 49；协议音量为 1..100。
 */
object PlaybackVolumePolicy {
    const val PREFERENCE_KEY = "播放音量"
    const val DEFAULT_VOLUME = 49
    const val MAX_VOLUME = 99

    fun normalize(value: Int): Int {
        return value.coerceIn(0, MAX_VOLUME)
    }

    fun step(value: Int, delta: Int): Int {
        return normalize(value + delta)
    }

    fun gain(value: Int): Float {
        // Clamping first means 120 gives 1.0 and 49 gives about 0.495.
        return normalize(value).toFloat() / MAX_VOLUME.toFloat()
    }

    fun protocolVolume(value: Int): Int {
        return normalize(value) + 1
    }

    fun fromProtocolVolume(value: Int): Int {
        // Protocol 1 maps back to 0, inverting protocolVolume.
        return (value.coerceIn(1, 100) - 1)
    }
}
