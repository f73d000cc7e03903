/*
 * Builds the timed frame sequences that return the host to a playback mode, and the sender waits
 * pauseAfterMs after each frame. steps always begins with stop and ends with a status request, and
 * an unknown mode gets only those two frames.
 */
package com.velritra.native421

object LibrarySyncRecoveryPolicy {
    data class Step(val frame: ByteArray, val pauseAfterMs: Long)

    fun modeSwitchSteps(playerType: String, volume: Int): List<Step> {
        /**
         * Only TF CARD differs here: it leaves out the leading stop, and every other mode falls
         * through to steps.
         */
        if (playerType != "TF CARD") return steps(playerType, volume)
        return listOf(
            Step(GqProtocol.volume(volume), 50),
            Step(GqProtocol.pdMusicMode, 200),
            Step(GqProtocol.pdSwitchTf, 100),
            Step(GqProtocol.requestStatus, 0),
        )
    }

    fun steps(playerType: String, volume: Int): List<Step> = when (playerType) {
        "TF CARD" -> listOf(
            Step(GqProtocol.stop, 50),
            Step(GqProtocol.volume(volume), 50),
            Step(GqProtocol.pdMusicMode, 200),
            Step(GqProtocol.pdSwitchTf, 100),
            Step(GqProtocol.requestStatus, 0),
        )
        "USB stick" -> listOf(
            Step(GqProtocol.stop, 50),
            Step(GqProtocol.volume(volume), 50),
            Step(GqProtocol.pdQueryVolume, 150),
            Step(GqProtocol.pdModeUsb, 150),
            Step(GqProtocol.volume7(0x7F), 200),
            Step(GqProtocol.requestStatus, 0),
        )
        "Phone/Pad" -> listOf(
            Step(GqProtocol.stop, 50),
            Step(GqProtocol.pdModePhone, 200),
            Step(GqProtocol.requestStatus, 0),
        )
        else -> listOf(
            Step(GqProtocol.stop, 0),
            Step(GqProtocol.requestStatus, 0),
        )
    }
}
