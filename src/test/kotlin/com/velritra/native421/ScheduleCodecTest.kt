/*
 * Checks how ScheduleCodec lays timer slots and a chime into a frame. The frame's last 83 bytes
 * hold eight fields of ten slot bytes each, followed by three chime bytes.
 */
package com.velritra.native421

import org.junit.Assert.assertEquals
import org.junit.Test

class ScheduleCodecTest {
    @Test
    fun timerSlotsFillTheirColumnsAndTheChimeTakesTheLastThreeBytes() {
        val slots = listOf(TimerSlot(hour = 7, minute = 30), TimerSlot(0x90, 26, 12, 24, 0, 23, 59, 60))
        val frame = ScheduleCodec.timers(slots, 8, 22, 50)
        val payload = frame.copyOfRange(frame.size - 83, frame.size).map { it.toInt() and 0xFF }
        // Column-major: field f of slot i sits at f * 10 + i; unused slots stay zero.
        assertEquals(listOf(0x9a, 0, 1, 1, 0, 7, 30, 0x28), (0 until 8).map { payload[it * 10] })
        assertEquals(listOf(0x90, 26, 12, 24, 0, 23, 59, 60), (0 until 8).map { payload[it * 10 + 1] })
        // The third slot's first field: slots beyond the two given stay zero.
        assertEquals(0, payload[2])
        assertEquals(listOf(8, 22, 50), payload.subList(80, 83))
        // 154 and 40 are 0x9a and 0x28, the default slot's first and last fields.
        assertEquals("154,0,1,1,0,7,30,40", ScheduleActivitySaveTimerSlot(slots[0]).toString())
    }
}
