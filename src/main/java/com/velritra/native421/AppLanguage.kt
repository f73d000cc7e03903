/*
 * Keeps the user's language choice in SharedPreferences and turns it into the concrete language,
 * Locale, speech tag and picker index the app uses, then applies it through AppCompatDelegate's
 * per-app locale list.
 */
package com.velritra.native421

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

object AppLanguage {
    const val PREFERENCE_KEY = "语言"
    const val AUTO = "auto"
    const val CHINESE = "zh"
    const val ENGLISH = "en"
    const val GERMAN = "de"
    const val JAPANESE = "ja"

    private val supported = listOf(CHINESE, ENGLISH, GERMAN, JAPANESE)

    /**
     * Numeric values "0" and "1" are read as Chinese and English. Known codes and auto pass
     * through, and anything else, including a missing key, becomes AUTO.
     */
    fun selection(preferences: SharedPreferences): String =
        when (preferences.getString(PREFERENCE_KEY, AUTO)) {
            "0" -> CHINESE
            "1" -> ENGLISH
            CHINESE, ENGLISH, GERMAN, JAPANESE, AUTO ->
                preferences.getString(PREFERENCE_KEY, AUTO) ?: AUTO
            else -> AUTO
        }

    fun resolvedLanguage(preferences: SharedPreferences): String {
        val selected = selection(preferences)
        if (selected != AUTO) return selected
        // Auto follows the device language only when it is supported: "de" gives German, while
        // "fr" falls back to English.
        val system = Locale.getDefault().language.lowercase()
        return if (system in supported) system else ENGLISH
    }

    fun locale(preferences: SharedPreferences): Locale =
        when (resolvedLanguage(preferences)) {
            CHINESE -> Locale.SIMPLIFIED_CHINESE
            JAPANESE -> Locale.JAPANESE
            GERMAN -> Locale.GERMAN
            else -> Locale.ENGLISH
        }

    fun speechLanguageTag(preferences: SharedPreferences): String =
        when (resolvedLanguage(preferences)) {
            CHINESE -> "zh-CN"
            JAPANESE -> "ja-JP"
            GERMAN -> "de-DE"
            else -> "en-US"
        }

    /**
     * Index 0 is Auto and indexes 1–4 are the four languages. selectionValue is the inverse and
     * maps any other index to AUTO.
     */
    fun selectionIndex(preferences: SharedPreferences): Int =
        when (selection(preferences)) {
            CHINESE -> 1
            ENGLISH -> 2
            GERMAN -> 3
            JAPANESE -> 4
            else -> 0
        }

    fun selectionValue(index: Int): String = when (index) {
        1 -> CHINESE
        2 -> ENGLISH
        3 -> GERMAN
        4 -> JAPANESE
        else -> AUTO
    }

    fun apply(preferences: SharedPreferences) {
        // Uses the selection, not the resolved language, so Auto sets an empty locale list and
        // leaves the choice to the system.
        val tag = when (selection(preferences)) {
            CHINESE -> "zh-CN"
            ENGLISH -> "en"
            GERMAN -> "de"
            JAPANESE -> "ja"
            else -> null
        }
        AppCompatDelegate.setApplicationLocales(
            tag?.let(LocaleListCompat::forLanguageTags) ?: LocaleListCompat.getEmptyLocaleList()
        )
    }
}
