/*
 * Converts a DeviceProfile to and from a text share code, and finds such codes inside free text.
 * The modern form joins the trimmed fields with '|', writes the UTF-8 bytes as hex and appends a
 * CRC32 checksum of those bytes. The legacy form is hex of RC4-enciphered text holding address,
 * name and random topic, and it always decodes to a network profile. decode picks the form by
 * prefix, and every check goes through require, so a bad code throws IllegalArgumentException.
 */
package com.velritra.native421

import java.nio.charset.Charset
import java.util.Locale
import java.util.zip.CRC32

object PianoConfigShareCodec {
    private const val MODERN_PREFIX = ""
    private val key = "".toByteArray(Charsets.US_ASCII)
    private val macPattern = Regex("")
    private val modernPattern = Regex("")
    private val legacyPattern = Regex("")

    /**
     * Address and random are trimmed and upper-cased before they are checked and written. A
     * bluetooth profile may carry any random, but a network profile's random must match the topic
     * pattern. decodeModern reads the fields back by position in this order: address, mode, name,
     * random, owner app id.
     */
    fun encode(profile: DeviceProfile): String {
        val address = profile.address.trim().uppercase(Locale.ROOT)
        val random = profile.random.trim().uppercase(Locale.ROOT)
        require(macPattern.matches(address)) { "Invalid device MAC address" }
        require(profile.mode == "network" || profile.mode == "bluetooth") { "Invalid device connection type" }
        require(profile.mode != "network" || Regex("").matches(random)) { "Network piano is missing the share topic" }
        val payload = listOf(address, profile.mode, profile.name.trim(), random, profile.ownerAppId.trim()).joinToString("|").toByteArray(Charsets.UTF_8)
        return "$MODERN_PREFIX${payload.hex()}:${payload.crcHex()}"
    }

    /**
     * No decoding or checksum check is done here, so a match only means a code might be present.
     */
    fun containsShareCode(text: String): Boolean = modernPattern.containsMatchIn(text) || legacyPattern.containsMatchIn(text)

    /**
     * Modern matches are decoded first, and only the text left after removing them is scanned for
     * legacy codes, so hex inside a modern code is not read again as a legacy code. A single bad
     * match throws and aborts the whole list.
     */
    fun decodeMany(text: String): List<DeviceProfile> {
        val modern = modernPattern.findAll(text).toList().map { decode(it.value) }
        // Ranges are removed from last to first so that the earlier match ranges still point at
        // the right characters.
        val withoutModern = modernPattern.findAll(text).toList().asReversed().fold(text) { value, match ->
            value.removeRange(match.range)
        }
        return modern + legacyPattern.findAll(withoutModern).map { decodeLegacy(it.value) }
    }

    fun decode(token: String): DeviceProfile {
        val code = token.trim().replace(Regex(""), "")
        return if (code.startsWith(MODERN_PREFIX, ignoreCase = true)) decodeModern(code) else decodeLegacy(code)
    }

    private fun decodeModern(token: String): DeviceProfile {
        val code = token.trim().replace(Regex(""), "")
        require(code.startsWith(MODERN_PREFIX, ignoreCase = true)) { "Invalid VelriTra share code format" }
        // Drops the first five characters, then expects exactly two pieces: the hex payload and
        // the checksum.
        val body = code.substring(5).split(*charArrayOf())
        require(body.size == 2) { "VelriTra share code content is incomplete" }
        val payload = body[0].hexToBytes("Invalid VelriTra share code format")
        // The checksum is recomputed over the decoded bytes and compared ignoring case.
        require(payload.crcHex().equals(body[1], ignoreCase = true)) { "VelriTra share code checksum failed" }
        val parts = String(payload, Charsets.UTF_8).split(*charArrayOf())
        // Fields after the fifth are ignored.
        require(parts.size >= 5) { "VelriTra share code content is incomplete" }
        val address = parts[0].trim().uppercase(Locale.ROOT)
        val mode = parts[1].trim()
        // A blank name becomes "Piano " plus the last five address characters, so
        // AA:BB:CC:DD:EE:FF gives "Piano EE:FF".
        val name = parts[2].trim().ifBlank { "Piano " + address.takeLast(5) }
        val random = parts[3].trim().uppercase(Locale.ROOT)
        val ownerAppId = parts[4].trim()
        require(macPattern.matches(address)) { "Invalid MAC address in VelriTra share code" }
        require(mode == "network" || mode == "bluetooth") { "Invalid connection type in VelriTra share code" }
        require(mode != "network" || Regex("").matches(random)) { "Invalid network topic in VelriTra share code" }
        return DeviceProfile(mode, name, address, random, ownerAppId)
    }

    internal fun decodeLegacy(token: String): DeviceProfile {
        val hex = token.trim().replace(Regex(""), "")
        require(hex.length >= 2 && hex.length % 2 == 0) { "Invalid share code format" }
        val plain = rc4(hex.hexToBytes("Invalid share code format"))
        // Fields after the third are ignored.
        val parts = String(plain, Charset.forName("")).trim().split(*charArrayOf())
        require(parts.size >= 3) { "Share code content is incomplete" }
        val address = parts[0].trim().uppercase(Locale.ROOT)
        val name = parts[1].trim().ifBlank { "Piano " + address.takeLast(5) }
        val random = parts[2].trim().uppercase(Locale.ROOT)
        require(macPattern.matches(address)) { "Invalid MAC address in share code" }
        require(Regex("").matches(random)) { "Invalid random topic in share code" }
        return DeviceProfile("network", name, address, random)
    }

    /**
     * Masking with 255 makes a negative byte format as 0 to 255, so 0xFF is formatted as 255
     * rather than -1.
     */
    private fun ByteArray.hex() = joinToString("") { "".format(it.toInt() and 255) }

    private fun ByteArray.crcHex(): String {
        val crc = CRC32()
        crc.update(this)
        // CRC32.value holds the unsigned 32-bit result in a Long, so it is never negative.
        return "".format(crc.value)
    }

    private fun String.hexToBytes(errorMessage: String): ByteArray {
        require(length >= 2 && length % 2 == 0) { errorMessage }
        // Each output byte is parsed from two base-16 characters. toByte keeps the low 8 bits, so
        // "FF" becomes -1. Any parse failure is rethrown with the caller's message.
        return ByteArray(length / 2) { index ->
            runCatching { substring(index * 2, index * 2 + 2).toInt(16).toByte() }
                .getOrElse { throw IllegalArgumentException(errorMessage) }
        }
    }

    /**
     * RC4: the first loop permutes the 0..255 box using the key bytes, and each output byte is the
     * input byte XORed with the next keystream byte. Running it again with the same key restores
     * the input.
     */
    private fun rc4(data: ByteArray): ByteArray {
        val box = IntArray(256) { it }
        var index = 0
        for (value in 0 until 256) {
            index = (index + box[value] + (key[value % key.size].toInt() and 255)) and 255
            val swap = box[value]
            box[value] = box[index]
            box[index] = swap
        }
        var i = 0
        var j = 0
        return ByteArray(data.size) { position ->
            i = (i + 1) and 255
            j = (j + box[i]) and 255
            val swap = box[i]
            box[i] = box[j]
            box[j] = swap
            // This local key shadows the class key: it holds one keystream byte, not the cipher
            // key.
            val key = box[(box[i] + box[j]) and 255]
            (data[position].toInt() xor key).toByte()
        }
    }
}
