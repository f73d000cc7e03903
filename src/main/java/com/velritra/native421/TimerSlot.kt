/*
 * Mutable timer settings with defaults; mode 0x9a is enabled, TF playback, daily.
 */
package com.velritra.native421

data class TimerSlot(
    var mode: Int = 0x9a,
    var year: Int = 0,
    var month: Int = 1,
    var day: Int = 1,
    var week: Int = 0,
    var hour: Int = 0,
    var minute: Int = 0,
    var volume: Int = 0x28,
)
