/*
 * Builds the timed three-frame online handshake. The MAC's colons are stripped and it is
 * uppercased, then concatenated with random into the hex middle frame.
 */
package com.velritra.native421

object OriginalOnlineHandshake {
    data class Frame(val delayMs: Long, val data: ByteArray)

    fun frames(mac: String, random: String): List<Frame> {
        val compactMac = mac.replace(":", "").uppercase()
        return listOf(
            Frame(0, GqProtocol.deviceOnline),
            Frame(50, GqProtocol.hex("0047514E" + compactMac + random)),
            Frame(200, GqProtocol.queryModel),
        )
    }
}
