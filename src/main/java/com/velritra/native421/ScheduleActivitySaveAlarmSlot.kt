/*
 * Turns an AlarmSlot into a single text line.
 */
package com.velritra.native421

// Serializes an alarm slot as comma-separated fields
internal object ScheduleActivitySaveAlarmSlot : (AlarmSlot) -> CharSequence {
    /**
     * There are ten fields in a fixed order, mode first and songNumber last, so a reader must
     * parse them by position.
     */
    override fun invoke(alarmSlot: AlarmSlot): CharSequence =
        listOf(
            alarmSlot.mode, alarmSlot.snooze, alarmSlot.year, alarmSlot.month, alarmSlot.day,
            alarmSlot.week, alarmSlot.hour, alarmSlot.minute, alarmSlot.volume, alarmSlot.songNumber,
        ).joinToString(",")
}
