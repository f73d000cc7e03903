/*
 * Turns a TimerSlot into a single text line.
 */
package com.velritra.native421

// Serializes a timer slot as comma-separated fields
internal object ScheduleActivitySaveTimerSlot : (TimerSlot) -> CharSequence {
    /**
     * There are eight positional fields; unlike alarms there is no snooze or songNumber, and
     * volume comes last.
     */
    override fun invoke(timerSlot: TimerSlot): CharSequence =
        listOf(
            timerSlot.mode, timerSlot.year, timerSlot.month, timerSlot.day,
            timerSlot.week, timerSlot.hour, timerSlot.minute, timerSlot.volume,
        ).joinToString(",")
}
