/*
 * Drives OriginalConnection over BluetoothPiano's shadowed GATT. It covers scanning and set-up, a
 * frame written out, and notifications read back, including frames split across notifications or
 * packed several into one.
 */
package com.velritra.native421

import android.app.Application
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BluetoothPianoTest {
    private val context = RuntimeEnvironment.getApplication()
    private val connection = OriginalConnection(context)
    private val piano = BluetoothPiano(context, "A4:C1:38:00:00:01")

    @After
    fun tearDown() = connection.disconnect()

    @Test
    fun aScannedPianoIsSetUpAndTakesAFrameSentThroughTheConnection() {
        val found = piano.connect(connection.ble)

        // BluetoothPiano.connect also advertises a device named Headphones; only the piano's name
        // in the result shows the scan leaves that device out.
        assertEquals(listOf(piano.name), found.map { it.name })
        assertTrue(connection.isConnected)
        assertEquals(OriginalConnection.TransportMode.BLUETOOTH, connection.transportMode)
        assertTrue(connection.send(GqProtocol.requestStatus))
        // The bytes reaching the characteristic equal the frame exactly, with nothing added on the
        // way out.
        assertArrayEquals(GqProtocol.requestStatus, piano.written())
    }

    @Test
    fun aPianoWhoseOnlySubscriptionIsRejectedIsStillSetUp() {
        // The CCCD moved onto a characteristic outside any service: the stack rejects its write.
        BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0).addDescriptor(piano.characteristic.descriptors.first())

        piano.connect(connection.ble)

        assertTrue(connection.isConnected)
    }

    @Test
    fun aPromptAfterAMidiFrameAndASelectionSplitAcrossNotificationsAreRead() {
        piano.connect(connection.ble)
        val prompts = ArrayList<Int>()
        val selected = ArrayList<Int>()
        connection.onReceiverPrompt = { prompts += it }
        connection.addParsedListener { update -> update.selectedTrackIndex?.let { selected += it } }

        // 7E-framed MIDI (a note on), then the receiver's request for the next A chunk.
        piano.notify(bytes(0x7E, 0x05, 0x04, 0x90, 0x3C, 0x40, 0xEE, 0xB5, 0x0A))
        // The selection frame (row 3), its last byte in a notification of its own.
        piano.notify(bytes(0x7E, 0x02, 0x63))
        piano.notify(bytes(0x03))

        assertEquals(listOf(0x0A), prompts)
        // Prompt 0x0A is read from the end of the first notification. The selection, completed
        // only by the third notification, arrives as index 2 for row 3.
        assertEquals(listOf(2), selected)
    }

    @Test
    fun anAlarmTableSplitAcrossTwoNotificationsIsParsedWhole() {
        piano.connect(connection.ble)
        val state = E4AState.get(context)
        // E4AState is shared across tests, so the timestamp is reset to 0 to make the
        // before-and-after check meaningful.
        state.receiverAlarmsAt = 0L
        // 7E, length, 73, nine fields of 10 slots each (slot 0: mode 80, 07:30), then ten u16 songs
        // (slot 0: song 12).
        val table = ByteArray(113).also {
            // 110 counts the 90 field bytes and 20 song bytes after the three-byte header, 113
            // bytes in all.
            it[0] = 0x7E; it[1] = 110; it[2] = 0x73
            // Field k of slot 0 sits at 3 + 10k, so 63 and 73 are fields 6 and 7, the 7 and 30 in
            // the expected AlarmSlot.
            it[3] = 0x80.toByte(); it[63] = 7; it[73] = 30
            // Songs start at 93, two bytes per slot; 12 in the second byte gives song 12, so the
            // high byte comes first.
            it[94] = 12
        }

        piano.notify(table.copyOfRange(0, 60))
        // The first 60 bytes alone leave the alarms untouched, so nothing is applied from a
        // partial frame.
        assertEquals(0L, state.receiverAlarmsAt)
        piano.notify(table.copyOfRange(60, 113))

        assertTrue(state.receiverAlarmsAt > 0L)
        assertEquals(10, state.receiverAlarms.size)
        assertEquals(AlarmSlot(0x80, 0, 0, 0, 0, 0, 7, 30, 0, 12), state.receiverAlarms[0])
    }
}
