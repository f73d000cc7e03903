/*
 * Mutable alarm settings with defaults; a songNumber of 0 equals AlarmToneCodec.NO_SONG.
 */
package com.velritra.native421

data class AlarmSlot(
    var mode: Int = 0x80,
    var snooze: Int = 140,
    var year: Int = 0,
    var month: Int = 1,
    var day: Int = 1,
    var week: Int = 0,
    var hour: Int = 0,
    var minute: Int = 0,
    var volume: Int = 40,
    var songNumber: Int = 0,
)
