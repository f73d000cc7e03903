/*
 * Remembers titles picked only for the current network session and later strips those tracks from
 * the saved phone selection.
 */
package com.velritra.native421

import android.content.SharedPreferences

object NetSessionStore {
    private const val KEY = "NET临时已选标题"

    fun normalize(title: String): String = TrackTitle.display(title).trim().lowercase()

    fun remember(prefs: SharedPreferences, title: String) {
        val key = normalize(title)
        if (key.isBlank()) return
        // The stored set is copied before adding, and prefs are written only when the title is
        // new.
        val set = prefs.getStringSet(KEY, emptySet()).orEmpty().toMutableSet()
        if (set.add(key)) prefs.edit().putStringSet(KEY, set).apply()
    }

    fun dropTemporarySelections(prefs: SharedPreferences, state: E4AState) {
        val temporary = prefs.getStringSet(KEY, emptySet()).orEmpty()
        if (temporary.isEmpty()) return
        val before = state.selectedPhoneTracks.size
        // Tracks match when their second element, normalized as remember does, is in the stored
        // set. The set is cleared even if nothing matched.
        state.selectedPhoneTracks.removeAll { normalize(it.second) in temporary }
        prefs.edit().remove(KEY).apply()
        if (state.selectedPhoneTracks.size == before) return
        val max = state.selectedPhoneTracks.size
        // Example: five tracks with playIndex 4 and two removed leave size 3, so playIndex becomes
        // 2. An emptied list gives 0.
        if (state.playIndex !in 0 until max) {
            state.playIndex = state.selectedPhoneTracks.lastIndex.coerceAtLeast(0)
        }
        state.saveSelectedTracks()
    }
}
