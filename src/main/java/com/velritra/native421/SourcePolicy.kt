/*
 * Maps a player-type string to source categories by exact, case-sensitive comparison, so any
 * unlisted type gets false from the first three checks.
 */
package com.velritra.native421

object SourcePolicy {
    fun requiresLibrarySync(playerType: String): Boolean =
        playerType == "TF CARD" || playerType == "USB stick"

    fun isPhoneSource(playerType: String): Boolean =
        playerType == "Phone/Pad" || playerType == "BT AUDIO"

    fun usesLocalMidiStreaming(playerType: String): Boolean =
        playerType == "Phone/Pad"

    /**
     * True for every type except "BT AUDIO", which passes only over BLUETOOTH transport.
     */
    fun allowsSource(playerType: String, transport: OriginalConnection.TransportMode): Boolean =
        playerType == "Phone/Pad" ||
            playerType != "BT AUDIO" ||
            transport == OriginalConnection.TransportMode.BLUETOOTH
}
