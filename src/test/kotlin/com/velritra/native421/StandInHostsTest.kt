/*
 * Loads the network catalog and downloads a track through NetworkCatalog against StandIns started
 * for one pad id. JUnit creates a fresh instance for each test, so each test starts its own
 * StandIns and closes them afterwards.
 */
package com.velritra.native421

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StandInHostsTest {
    private val standIns = StandIns.start("PAD000000000001")

    @After
    fun stop() = standIns.close()

    @Test
    fun theCatalogComesFromTheStandInByItsFixedHostName() {
        val context = RuntimeEnvironment.getApplication()
        val tracks = NetworkCatalog.load(context)
        assertEquals(listOf("t2031", "t2105", "t4012", "t5003"), tracks.map { it.id })
        // The !! fails the test if download returns null.
        val file = NetworkCatalog.download(context, tracks.first { it.id == "t4012" }, context.cacheDir)!!
        assertEquals("MThd", String(file.readBytes().copyOf(4)))
        assertTrue(file.name.endsWith(".mid"))
    }

    @Test
    fun aCatalogSizeThatIsNullAFractionOrTextLoadsAsZero() {
        // Replaces the served catalog.json for this test only.
        standIns.cloud.libraryOverrides["catalog.json"] =
            """{"tracks":[{"id":"a","size":null},{"id":"b","size":1.5},{"id":"c","size":"big"},{"id":"d","size":7}]}""".toByteArray()
        val tracks = NetworkCatalog.load(RuntimeEnvironment.getApplication())
        // Null, fractional and text sizes all load as 0, while the whole number 7 loads as 7L.
        assertEquals(listOf("a" to 0L, "b" to 0L, "c" to 0L, "d" to 7L), tracks.map { it.id to it.size })
    }
}
