/*
 * Hides titles in scripts that do not match the app language unless the stored preference asks to
 * show all. isVisible scans characters and keepVisible filters a list with it.
 */
package com.velritra.native421

import android.content.SharedPreferences

object NetworkTitleVisibility {
    const val PREFERENCE_KEY = "net_show_all_language_titles"

    fun showAll(preferences: SharedPreferences): Boolean =
        preferences.getBoolean(PREFERENCE_KEY, false)

    /**
     * Han characters pass only for zh and kana only for ja, while Hangul and Cyrillic always hide;
     * with language "ZH", a Han title shows but one containing kana does not.
     */
    fun isVisible(title: String, language: String): Boolean {
        if (title.isEmpty()) return true
        val current = language.lowercase()
        for (character in title) {
            val kana = character.code in 0x3040..0x30FF
            val hangul = character.code in 0xAC00..0xD7AF
            val cyrillic = character.code in 0x0400..0x052F
            val han = character.code in 0x3400..0x4DBF ||
                character.code in 0x4E00..0x9FFF ||
                character.code in 0xF900..0xFAFF
            if (han && current != "zh") return false
            if (kana && current != "ja") return false
            if (hangul) return false
            if (cyrillic) return false
        }
        return true
    }

    inline fun <T> keepVisible(
        source: List<T>,
        titleOf: (T) -> String,
        language: String,
        preferences: SharedPreferences
    ): List<T> {
        if (showAll(preferences)) return source
        val filtered = source.filter { isVisible(titleOf(it), language) }
        // When every title would be hidden the unfiltered source is returned, so a non-empty list
        // never becomes empty here.
        return filtered.ifEmpty { source }
    }
}
