/*
 * Holds the preference key and bounds for a separate music volume.
 */
package com.velritra.native421

/**
 * U 盘本地音乐独立使用 1..30 档播放音量，默认 15。
 */
object PlaybackMusicVolumePolicy {
    const val PREFERENCE_KEY = "U盘音乐音量"
    const val MIN_VOLUME = 1
    const val MAX_VOLUME = 30
    const val DEFAULT_VOLUME = 15

    fun normalize(value: Int): Int {
        // For example, 0 becomes 1 and 45 becomes 30.
        return value.coerceIn(MIN_VOLUME, MAX_VOLUME)
    }
}
