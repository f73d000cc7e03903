/*
 * Checks how AppLanguage turns the choice stored under PREFERENCE_KEY into a Locale and a speech
 * tag. The choice is written straight into the same preferences file that AppLanguage reads.
 */
package com.velritra.native421

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLanguageTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("velritra", 0)

    /**
     * commit writes synchronously, so the next AppLanguage read already sees the value.
     */
    private fun choose(value: String) = prefs.edit().putString(AppLanguage.PREFERENCE_KEY, value).commit()

    @Test
    fun aChoiceBecomesItsLocaleAndSpeechTag() {
        choose("0")
        assertEquals(Locale.SIMPLIFIED_CHINESE, AppLanguage.locale(prefs))
        assertEquals("zh-CN", AppLanguage.speechLanguageTag(prefs))
        choose(AppLanguage.JAPANESE)
        assertEquals("ja-JP", AppLanguage.speechLanguageTag(prefs))
    }

    @Test
    fun autoFollowsASupportedDeviceLanguageAndElseEnglish() {
        // Locale.setDefault changes the whole JVM, so the old default is kept here and restored in
        // finally; otherwise later tests would run under France.
        val saved = Locale.getDefault()
        try {
            choose("fr")
            Locale.setDefault(Locale.GERMANY)
            assertEquals("de-DE", AppLanguage.speechLanguageTag(prefs))
            Locale.setDefault(Locale.FRANCE)
            assertEquals(Locale.ENGLISH, AppLanguage.locale(prefs))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
