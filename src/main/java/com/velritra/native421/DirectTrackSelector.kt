/*
 * Turns keypad presses into a track number and returns, for each press, the text to show and the
 * command to send. The digit string is the only state and persists across calls.
 */
package com.velritra.native421

/**
 * State machine for 421 direct track-number entry.
 *
 * Digits accumulate until they exceed the track count, or a 0 confirms the
 * selection. The caller is responsible for sending the returned command and
 * for any page/state side effects.
 */
class DirectTrackSelector {
    private var digits = ""

    val display: String
        get() = digits

    fun pressDigit(digit: Int, connected: Boolean, isUsb: Boolean, mediaTotal: Int): DirectTrackSelection {
        require(digit in 0..9) { "digit must be between 0 and 9" }
        // Pressing 0 while disconnected is ignored and leaves the digits unchanged.
        if (digit == 0 && !connected) return DirectTrackSelection(digits, null, resetPlaybackClock = false)

        val next = digits + digit
        val value = next.toIntOrNull()
        // Parsing fails only when the string is too long for an Int, and that resets the entry.
        if (value == null) {
            digits = ""
            return DirectTrackSelection(digits, null, resetPlaybackClock = connected)
        }

        if (digit == 0) {
            // The 0 is appended before the check, so pressing 1, 2, 0 confirms track 120 when
            // mediaTotal is at least 120; otherwise the entry resets.
            return if (value > 0 && value <= mediaTotal) {
                digits = next
                DirectTrackSelection(
                    display = digits,
                    command = if (isUsb) GqProtocol.pdSelectConfirm else GqProtocol.hex("004751E0"),
                    resetPlaybackClock = true,
                )
            } else {
                digits = ""
                DirectTrackSelection(digits, null, resetPlaybackClock = true)
            }
        }

        val command = when {
            !connected -> null
            isUsb -> GqProtocol.pdKey(digit)
            else -> GqProtocol.hex("004751E$digit")
        }
        // Going past mediaTotal clears the entry, but that digit's command is still sent. With
        // mediaTotal 50, pressing 5 then 6 sends key 6 and resets.
        digits = if (value > mediaTotal) "" else next
        return DirectTrackSelection(digits, command, resetPlaybackClock = connected)
    }

    fun clear() {
        digits = ""
    }
}
