/*
 * Immutable chat message record. A non-blank trackTitle marks a track share, and the fixed sender
 * id "VELRITRA-SYSTEM" marks a system notice.
 */
package com.velritra.native421

data class SocialMessage(
    val id: String,
    val senderId: String,
    val senderAlias: String,
    val timestamp: Long,
    val text: String,
    val trackTitle: String = "",
    val trackSource: String = "",
    val trackNumber: Int = 0,
    val isDirect: Boolean = false,
) {
    val isTrackShare: Boolean get() = trackTitle.isNotBlank()
    val isSystemNotice: Boolean get() = senderId == SocialProtocol.SYSTEM_ADMIN_ID
}
