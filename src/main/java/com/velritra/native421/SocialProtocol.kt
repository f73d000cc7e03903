/*
 * Turns presence updates and chat messages into pipe-delimited text payloads and parses them back,
 * and builds the per-app topic strings they travel on. Every free-text field is URL-encoded before
 * joining, so a '|' inside a value becomes %7C and cannot split the payload. Each payload starts
 * with a version tag (P1 or M1). The decoders return null on a wrong field count, a wrong tag or
 * any parse failure, rather than throwing.
 */
package com.velritra.native421

import java.net.URLDecoder
import java.net.URLEncoder

object SocialProtocol {
    const val TOPIC_ROOT = "PAISOCIAL/V1"
    const val GROUP_TOPIC = "$TOPIC_ROOT/group/lobby"
    /**
     * '+' sits in the app-id slot, so this one pattern covers every presenceTopic(appId) result.
     */
    const val PRESENCE_WILDCARD = "$TOPIC_ROOT/app/+/presence"
    const val SYSTEM_ADMIN_ID = "VELRITRA-SYSTEM"
    const val SYSTEM_ADMIN_ALIAS = "System Administrator"
    const val SYSTEM_NOTICE_PREFIX = "system-notice:"

    fun presenceTopic(appId: String): String = "$TOPIC_ROOT/app/$appId/presence"

    fun inboxTopic(appId: String): String = "$TOPIC_ROOT/app/$appId/inbox"

    /**
     * Fields are always P1|id|alias|app|host|timestamp; e.g. id "a b", alias "Ann", both online,
     * timestamp 5 gives "P1|a+b|Ann|1|1|5".
     */
    fun encodePresence(
        id: String,
        alias: String,
        appOnline: Boolean,
        hostOnline: Boolean,
        timestamp: Long
    ): String = listOf(
        "P1",
        encode(id),
        encode(alias),
        if (appOnline) "1" else "0",
        if (hostOnline) "1" else "0",
        timestamp.toString()
    ).joinToString("|")

    fun decodePresence(payload: String): SocialApp? {
        val parts = payload.split('|')
        // Exactly six fields are required, so a payload whose values carry an unencoded '|' is
        // rejected rather than misread.
        if (parts.size != 6 || parts[0] != "P1") return null
        // A non-numeric timestamp or a malformed percent escape throws inside this block and comes
        // back as null.
        return runCatching {
            SocialApp(
                decode(parts[1]),
                decode(parts[2]),
                parts[3] == "1",
                parts[4] == "1",
                parts[5].toLong()
            )
        }.getOrNull()
    }

    fun encodeMessage(message: SocialMessage): String {
        val parts = mutableListOf(
            "M1",
            encode(message.id),
            encode(message.senderId),
            encode(message.senderAlias),
            message.timestamp.toString(),
            encode(message.text),
            encode(message.trackTitle),
            encode(message.trackSource),
            message.trackNumber.toString()
        )
        // The flag is appended only when true, so non-direct messages keep nine fields and
        // decodeMessage reads the missing tenth field as false.
        if (message.isDirect) parts += "1"
        return parts.joinToString("|")
    }

    fun decodeMessage(payload: String): SocialMessage? {
        val parts = payload.split('|')
        // Both the nine-field form and the ten-field form with the direct flag are accepted.
        if (parts.size !in 9..10 || parts[0] != "M1") return null
        return runCatching {
            SocialMessage(
                id = decode(parts[1]),
                senderId = decode(parts[2]),
                senderAlias = decode(parts[3]),
                timestamp = parts[4].toLong(),
                text = decode(parts[5]),
                trackTitle = decode(parts[6]),
                trackSource = decode(parts[7]),
                trackNumber = parts[8].toIntOrNull() ?: 0,
                isDirect = parts.getOrNull(9) == "1"
            )
        }.getOrNull()
    }

    /**
     * Form encoding turns spaces into '+' and escapes '|' and '%', and decode reverses both.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8.name())
}
