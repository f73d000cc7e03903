/*
 * Parses a raw MIDI byte stream that may arrive split across calls and reports note-on and
 * note-off events to the listener. Pending status, partial data and SysEx state carry over between
 * accept calls until reset clears them.
 */
package com.velritra.native421

class MidiNoteTracker(private val listener: (noteNumber: Int, isOn: Boolean) -> Unit) {
    private val pendingData = IntArray(2)
    private var pendingStatus = 0
    private var pendingCount = 0
    private var inSysEx = false

    fun accept(payload: ByteArray) {
        payload.forEach { raw ->
            val byte = raw.toInt() and 0xFF
            when {
                // Real-time bytes can appear anywhere and are skipped without disturbing the
                // pending message.
                byte >= 0xF8 -> Unit
                byte == 0xF0 -> {
                    inSysEx = true
                    resetChannelEvent()
                }
                byte == 0xF7 -> {
                    inSysEx = false
                    resetChannelEvent()
                }
                // Other system bytes cancel any channel message in progress.
                byte >= 0xF0 -> resetChannelEvent()
                byte >= 0x80 -> {
                    pendingStatus = byte
                    pendingCount = 0
                }
                inSysEx -> Unit
                pendingStatus == 0 -> Unit
                else -> {
                    // Status is kept after a complete message, so later data bytes form
                    // running-status messages.
                    pendingData[pendingCount++] = byte
                    val required = when (pendingStatus and 0xF0) {
                        0x80, 0x90, 0xA0, 0xB0, 0xE0 -> 2
                        0xC0, 0xD0 -> 1
                        else -> 0
                    }
                    if (required > 0 && pendingCount == required) {
                        when (pendingStatus and 0xF0) {
                            0x80 -> listener(pendingData[0], false)
                            // Note-on with velocity zero counts as note off, so 90 3C 00 reports
                            // (60, false).
                            0x90 -> listener(pendingData[0], pendingData[1] > 0)
                        }
                        pendingCount = 0
                    }
                }
            }
        }
    }

    fun reset() {
        pendingStatus = 0
        pendingCount = 0
        inSysEx = false
    }

    private fun resetChannelEvent() {
        pendingStatus = 0
        pendingCount = 0
    }
}
