package com.velritra.native421

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReceiverDurationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val connection = OriginalConnection(context)
    private val piano = BluetoothPiano(context, "A4:C1:38:00:00:02")

    @After
    fun tearDown() = connection.disconnect()

    @Test
    fun aTfTrackLengthIsLearnedFromStatusFramesAndTakenFromA77Frame() {
        // The recorder is created from this state, so the source, device and TF lists must be set
        // before create.
        val state = E4AState.get(context)
        state.playerType = "TF CARD"
        state.currentDevice = piano.address
        state.tfNames = listOf("Intro.mid", "Waltz.mid")
        state.tfAttrs = listOf(0, 0)
        state.tfTrackNos = intArrayOf(1, 2)
        val recorder = ReceiverDurationRecorder.create(context, state)
        connection.setParsedListener("duration-recorder") { recorder.onFrame(it) }
        piano.connect(connection.ble)

        // 62: track, playlist row, play state 2 (playing), minutes, seconds.
        piano.notify(bytes(0x7E, 0x06, 0x62, 0x01, 0x01, 0x02, 0x00, 0x05))
        // Same track 1, now at 2 min 5 s (minutes 0x02, seconds 0x05).
        piano.notify(bytes(0x7E, 0x06, 0x62, 0x01, 0x01, 0x02, 0x02, 0x05))
        // Track 2 starts here; the 125 s expected for track 1 is the 2 min 5 s of its last status
        // frame.
        piano.notify(bytes(0x7E, 0x06, 0x62, 0x02, 0x02, 0x02, 0x00, 0x01))
        // 77: track 2 lasts 180 s.
        piano.notify(bytes(0x7E, 0x05, 0x77, 0x00, 0x02, 0x00, 0xB4))

        // Read back by address, source name, track number and file name.
        val store = ReceiverDurationStore.getInstance(context)
        assertEquals(125, store.duration(piano.address, "TF CARD", 1, "Intro.mid"))
        // Track 2's 180 s comes from the 77 frame, whose last two bytes, 0x00B4, make 180.
        assertEquals(180, store.duration(piano.address, "TF CARD", 2, "Waltz.mid"))
    }
}
