package com.velritra.native421

/**
 * An identity transform from String to CharSequence, the shape joinToString accepts.
 */
internal object ScheduleActivityAlarmRepeatText : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence = value
}
