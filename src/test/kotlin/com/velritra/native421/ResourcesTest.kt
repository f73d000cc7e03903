/*
 * Checks that string, color and theme resources resolve through the generated R ids in a plain
 * Robolectric application. It covers a formatted string with its argument, a color's exact ARGB
 * value, and the accent color the app theme sets for AppCompat's colorAccent attribute.
 */
package com.velritra.native421

import android.content.Context
import android.util.TypedValue
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun linkedResourcesResolveThroughTheIdsOfRJava() {
        assertEquals("3 items", context.getString(R.string.store_count, 3))
        assertEquals(0xFF2FBF71.toInt(), context.getColor(R.color.modern_success))
        val theme = context.resources.newTheme().apply { applyStyle(R.style.Theme_VelriTra, true) }
        val value = TypedValue()
        // With resolveRefs true, references are followed, so value.data holds the final color
        // rather than a resource id.
        assertTrue(theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true))
        assertEquals(context.getColor(R.color.modern_accent), value.data)
    }
}
