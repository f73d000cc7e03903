/*
 * Builds the write frames for the device's ten alarm slots and ten timer slots, plus the packed
 * bytes that go into them. Each frame payload is column-major: one 10-byte block per field,
 * indexed by slot. Slots past the tenth are dropped, and missing slots stay zero. The finished
 * payload is handed to GqProtocol for framing. The helper functions pack flags and counts into
 * single bytes, with bit 7 always meaning enabled.
 */
package com.velritra.native421

import kotlin.math.min

/** Builders for alarm and timer write frames. */
object ScheduleCodec {
    const val REPEAT_ONCE = 0x01
    const val REPEAT_DAILY = 0x02
    const val REPEAT_WEEKLY = 0x04
    const val TIMER_ACTION_STOP = 0x00
    const val TIMER_ACTION_TF = 0x18
    const val TIMER_ACTION_USB = 0x10
    fun alarms(slots: List<AlarmSlot>): ByteArray {
        // The 110 bytes are nine 10-byte field blocks at offsets 0–89, then ten two-byte song
        // numbers at 90–109, high byte first.
        val payload = ByteArray(110)
        for (index in 0 until 10) {
            val slot = slots.getOrNull(index) ?: continue
            payload[index] = slot.mode.toByte()
            payload[index + 10] = slot.snooze.toByte()
            payload[index + 20] = slot.year.toByte()
            payload[index + 30] = slot.month.toByte()
            payload[index + 40] = slot.day.toByte()
            payload[index + 50] = slot.week.toByte()
            payload[index + 60] = slot.hour.toByte()
            payload[index + 70] = slot.minute.toByte()
            payload[index + 80] = slot.volume.toByte()
            val wire = AlarmToneCodec.wireNumber(slot.songNumber) and 0xFFFF
            payload[90 + index * 2] = (wire ushr 8).toByte()
            payload[91 + index * 2] = wire.toByte()
        }
        return GqProtocol.alarmFrame(payload)
    }
    fun timers(
        slots: List<TimerSlot>,
        clockStart: Int,
        clockEnd: Int,
        clockVolume: Int,
        utcQuarterHours: Int = 48
    ): ByteArray {
        // The 83 bytes are eight 10-byte field blocks at offsets 0–79, then the clock start, end
        // and volume bytes at 80–82.
        val payload = ByteArray(83)
        for (index in 0 until 10) {
            val slot = slots.getOrNull(index) ?: continue
            payload[index] = slot.mode.toByte()
            payload[index + 10] = slot.year.toByte()
            payload[index + 20] = slot.month.toByte()
            payload[index + 30] = slot.day.toByte()
            payload[index + 40] = slot.week.toByte()
            payload[index + 50] = slot.hour.toByte()
            payload[index + 60] = slot.minute.toByte()
            payload[index + 70] = slot.volume.toByte()
        }
        payload[80] = clockStart.toByte()
        payload[81] = clockEnd.toByte()
        payload[82] = clockVolume.toByte()
        return GqProtocol.timerFrame(payload)
    }
    /**
     * Day i goes to bit i+1, so Monday is 0x02 and Sunday is 0x80, and bit 0 is never set. Monday
     * plus Friday (indexes 0 and 4) gives 0x22. Entries past the seventh are ignored.
     */
    fun weekMask(mondayFirst: BooleanArray): Int {
        var mask = 0
        for (day in 0 until min(7, mondayFirst.size)) if (mondayFirst[day]) mask = mask or (1 shl (day + 1))
        return mask
    }
    /**
     * Repeat goes in bits 0–2 and the ring length in fifths in bits 4–6. Enabled, REPEAT_DAILY and
     * 17 minutes give 17/5=3, so 0x80|0x02|0x30 = 0xB2.
     */
    fun alarmMode(enabled: Boolean, repeat: Int, ringMinutes: Int): Int =
        (if (enabled) 0x80 else 0) or (repeat and 0x07) or (((ringMinutes.coerceIn(5, 30) / 5) and 0x07) shl 4)
    fun hourlyChimeStart(hour: Int, enabled: Boolean): Int =
        (hour.coerceIn(0, 23) and 0x7F) or (if (enabled) 0x80 else 0)
    /**
     * Zero or negative minutes yield a bare 0x80. Otherwise 10 minutes gives 2 shifted into the
     * high nibble, so 0x20|0x8c = 0xAC.
     */
    fun alarmSnoozeByte(minutes: Int): Int =
        if (minutes <= 0) 0x80
        else 0x8c or (((minutes.coerceIn(5, 30) / 5) and 0x0F) shl 4)
    /**
     * This reverses alarmMode's ring field, so 17 minutes written comes back as 15.
     */
    fun alarmRingMinutes(mode: Int): Int = (((mode ushr 4) and 0x07) * 5)
    fun timerMode(
        enabled: Boolean,
        repeat: Int,
        action: Int
    ): Int {
        // Only bits 3–4 of action are read, so a lone 0x08 becomes TIMER_ACTION_STOP.
        val directionBits = when (action and 0x18) {
            TIMER_ACTION_USB -> TIMER_ACTION_USB
            TIMER_ACTION_TF -> TIMER_ACTION_TF
            else -> TIMER_ACTION_STOP
        }
        return (if (enabled) 0x80 else 0) or (repeat and 0x07) or directionBits
    }
}
