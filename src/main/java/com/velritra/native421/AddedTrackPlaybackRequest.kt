/*
 * Passes a track index to play as a one-shot value in shared preferences: request stores it, and
 * consume reads it and removes it, so a second consume returns null.
 */
package com.velritra.native421

import android.content.SharedPreferences

object AddedTrackPlaybackRequest {
    private const val PREFERENCE_KEY = "添加曲目后立即播放"

    fun request(preferences: SharedPreferences, index: Int) {
        // Negative indexes are dropped rather than stored.
        if (index < 0) return
        preferences.edit().putInt(PREFERENCE_KEY, index).apply()
    }

    fun consume(preferences: SharedPreferences): Int? {
        if (!preferences.contains(PREFERENCE_KEY)) return null
        val index = preferences.getInt(PREFERENCE_KEY, -1)
        preferences.edit().remove(PREFERENCE_KEY).apply()
        return index.takeIf { it >= 0 }
    }

    /**
     * Returns the position of the last pair whose number matches, or -1 when none does.
     */
    fun findLastIndex(
        tracks: List<Pair<Int, String>>,
        trackNumber: Int,
    ): Int = tracks.indexOfLast { (number, _) -> number == trackNumber }
}
