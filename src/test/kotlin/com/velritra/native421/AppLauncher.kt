/*
 * Seeds the preferences with a saved default piano and a registration flag, then restarts the
 * application so it reads them. It then follows the chain of started screens one at a time and
 * captures each as a PNG. Each screen gets a fixed span of main-looper time plus real sleeps
 * before it is drawn.
 */
package com.velritra.native421

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import stubs.StandInKeyStore
import java.time.Duration

/**
 * Not a test: the README's start command runs it (the stand-ins already running as processes). It starts
 * PianoApplication as a registered user with the stand-in piano saved, opens the launcher MainActivity, follows
 * every screen it starts and writes a PNG of each into target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        StandInKeyStore.install()
        val app = RuntimeEnvironment.getApplication() as PianoApplication
        // The MAC, random value and registration flag come from system properties, with these
        // defaults when the start command sets none.
        val mac = System.getProperty("launcher.mac", "A1B2C3D4E5F6")
        val piano = DeviceProfile(DeviceProfileStore.NETWORK, "Stand-in piano", mac, System.getProperty("launcher.random", "1A2B3C4D"))
        DeviceProfileStore(app.state.prefs).apply { saveNetwork(piano); setDefault(piano) }
        app.state.prefs.edit().putBoolean("APP注册完成", System.getProperty("launcher.registered", "true").toBoolean()).commit()
        // Disconnecting first and calling onCreate again makes the already created application
        // start over with the piano just saved as default.
        app.connection.mqtt.disconnect(true)
        app.onCreate()
        var activity: Activity? = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val seen = mutableSetOf<String>()
        // seen.add returns false for a class name already visited, so a screen that leads back to
        // an earlier one ends the walk instead of looping.
        while (activity != null && seen.add(activity.javaClass.simpleName)) {
            // 40 rounds give 4 s of looper time and about 2 s of wall time, so work on other
            // threads can post back before the shot.
            repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
            shot(activity)
            val next = shadowOf(app).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
    }

    private fun shot(activity: Activity) {
        val root = activity.window.decorView
        // createBitmap rejects a zero size, so a view that was never laid out still yields a 1×1
        // image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[launcher] ${activity.javaClass.simpleName}: ${file.absolutePath}")
    }
}
