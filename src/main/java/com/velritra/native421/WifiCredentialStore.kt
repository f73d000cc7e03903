/*
 * Stores Wi-Fi passwords in a private SharedPreferences file, encrypted with AES-GCM under a
 * keystore key that is created on first use. Each stored value is the Base64 IV, a colon, then the
 * Base64 ciphertext. Plain entries are keyed by the URL-safe Base64 of the SSID. Host entries are
 * keyed by the uppercased MAC and the SSID, both encoded and joined by "|", and also record the
 * host's last SSID. Reads that fail to decrypt delete the failing entry and return null.
 */
package com.velritra.native421

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object WifiCredentialStore {
    private const val PREFS = "wifi_credentials_secure"
    private const val PREFIX = "credential_"
    private const val TIME_PREFIX = "savedAt_"
    private const val HOST_PREFIX = "host_credential_"
    private const val HOST_TIME_PREFIX = "host_savedAt_"
    private const val HOST_LAST_PREFIX = "host_last_ssid_"
    private const val KEY_ALIAS = "velritra_wifi_credentials_aes_gcm"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    /**
     * A blank SSID or an empty password is ignored without any error; the stored entry is left
     * unchanged.
     */
    fun save(context: Context, ssid: String, password: String) {
        if (ssid.isBlank() || password.isEmpty()) {
            return
        }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(password.toByteArray(Charsets.UTF_8))
        // The IV is read back from the cipher after encryption because the keystore chooses it.
        // Storing it beside the ciphertext is what lets a later read rebuild the GCMParameterSpec.
        val value = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) +
            ":" +
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key(ssid), value)
            .putLong(timeKey(ssid), System.currentTimeMillis())
            .apply()
    }

    fun load(context: Context, ssid: String): String? {
        if (ssid.isBlank()) {
            return null
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing entry returns null without touching storage.
        val value = prefs.getString(key(ssid), null) ?: return null
        return try {
            // limit = 2 splits at the first colon only; Base64 never contains a colon.
            val parts = value.split(":", limit = 2)
            // A value without a colon returns null here but, unlike the catch below, is not
            // cleared.
            if (parts.size != 2) return null
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, iv),
            )
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        } catch (_: Exception) {
            // Any failure, such as bad Base64, a tag mismatch or a key error, removes both the
            // credential and its timestamp.
            clear(context, ssid)
            null
        }
    }

    /**
     * With no preferred SSID, recent() returns the entry with the newest timestamp.
     */
    fun lastSaved(context: Context): Pair<String, String>? = recent(context, null)

    fun passwordFor(context: Context, ssid: String): String? = load(context, ssid)

    fun saveForHost(context: Context, hostMac: String, ssid: String, password: String) {
        // Trimming and uppercasing makes " aa:bb " and "AA:BB" share entries; the SSID is stored
        // as given.
        val host = hostMac.trim().uppercase()
        if (host.isBlank() || ssid.isBlank() || password.isEmpty()) {
            return
        }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(password.toByteArray(Charsets.UTF_8))
        val value = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) +
            ":" +
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(hostKey(host, ssid), value)
            .putLong(hostTimeKey(host, ssid), System.currentTimeMillis())
            .putString(hostLastSsidKey(host), ssid)
            .apply()
    }

    fun passwordForHost(context: Context, hostMac: String, ssid: String): String? {
        val host = hostMac.trim().uppercase()
        if (host.isBlank() || ssid.isBlank()) {
            return null
        }
        val value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(hostKey(host, ssid), null)
            ?: return null
        // On decryption failure only this host/SSID credential and its timestamp are removed; the
        // last-SSID pointer stays.
        return decrypt(context, value) { clearForHostSsid(context, host, ssid) }
    }

    fun lastForHost(context: Context, hostMac: String): Pair<String, String>? {
        val host = hostMac.trim().uppercase()
        if (host.isBlank()) return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Fast path: if the remembered SSID still decrypts, it is returned at once. Otherwise fall
        // through to the scan.
        prefs.getString(hostLastSsidKey(host), null)
            ?.takeIf { it.isNotBlank() }
            ?.let { ssid -> passwordForHost(context, host, ssid)?.let { return ssid to it } }
        // The trailing "|" makes the match cover the whole encoded MAC, not just a leading part of
        // another one.
        val keyPrefix = HOST_PREFIX + encoded(host) + "|"
        return prefs.all
            .mapNotNull { (key, value) ->
                if (!key.startsWith(keyPrefix)) return@mapNotNull null
                val (_, ssid) = decodeHostKey(key) ?: return@mapNotNull null
                val password = passwordForHost(context, host, ssid) ?: return@mapNotNull null
                // A missing timestamp counts as 0, so that entry loses to any timed one.
                Triple(ssid, password, prefs.getLong(hostTimeKey(host, ssid), 0L))
            }
            .maxByOrNull { it.third }
            ?.let { it.first to it.second }
    }

    fun clearForHost(context: Context, hostMac: String) {
        val host = hostMac.trim().uppercase()
        if (host.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val credentialPrefix = HOST_PREFIX + encoded(host) + "|"
        prefs.all.keys
            .filter { it.startsWith(credentialPrefix) }
            .forEach { key ->
                editor.remove(key)
                // The timestamp key is rebuilt from the decoded SSID; if decoding fails, only the
                // credential key is removed.
                decodeHostKey(key)?.let { editor.remove(hostTimeKey(host, it.second)) }
            }
        // A single apply() commits every removal together, including the last-SSID pointer.
        editor.remove(hostLastSsidKey(host)).apply()
    }

    /**
     * Expects a MAC that is already trimmed and uppercased, as passwordForHost passes it.
     */
    private fun clearForHostSsid(context: Context, hostMac: String, ssid: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(hostKey(hostMac, ssid))
            .remove(hostTimeKey(hostMac, ssid))
            .apply()
    }

    /**
     * Decrypts a stored `iv:ciphertext` value with the keystore key.
     * If decryption fails, [onBroken] is invoked so the undecryptable entry can be removed.
     */
    private fun decrypt(context: Context, value: String, onBroken: () -> Unit): String? = try {
        val parts = value.split(":", limit = 2)
        if (parts.size != 2) null else {
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, iv),
            )
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        }
    } catch (_: Exception) {
        onBroken()
        null
    }

    /**
     * Decrypts every plain entry. It returns the case-insensitive match for the preferred SSID, or
     * else the newest. Example: A saved at 100 and B at 200 with no preferred gives B; preferred
     * "a" gives A.
     */
    private fun recent(context: Context, preferred: String?): Pair<String, String>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.all
            .mapNotNull { (key, value) ->
                if (!key.startsWith(PREFIX) || value !is String) return@mapNotNull null
                val ssid = runCatching {
                    String(
                        Base64.decode(key.removePrefix(PREFIX), Base64.URL_SAFE or Base64.NO_WRAP),
                        Charsets.UTF_8,
                    )
                }.getOrNull() ?: return@mapNotNull null
                // load() also deletes entries that fail to decrypt, so this scan can prune
                // storage.
                val password = load(context, ssid) ?: return@mapNotNull null
                Triple(ssid, password, prefs.getLong(timeKey(ssid), 0L))
            }
            .let { saved ->
                if (saved.isEmpty()) return null
                // A blank preferred SSID is treated as none; a preferred SSID that is not found
                // falls back to the newest.
                preferred?.takeIf { it.isNotBlank() }
                    ?.let { ssid -> saved.firstOrNull { it.first.equals(ssid, ignoreCase = true) } }
                    ?: saved.maxByOrNull { it.third }
            }
            ?.let { it.first to it.second }
    }

    /**
     * The URL-safe Base64 alphabet has no "|", so splitting on it is unambiguous.
     */
    private fun hostKey(mac: String, ssid: String) = HOST_PREFIX + encoded(mac) + "|" + encoded(ssid)
    private fun hostTimeKey(mac: String, ssid: String) = HOST_TIME_PREFIX + encoded(mac) + "|" + encoded(ssid)
    private fun hostLastSsidKey(mac: String) = HOST_LAST_PREFIX + encoded(mac)

    /** Decodes both `host_credential_` and `host_savedAt_` keys to (mac, ssid). */
    private fun decodeHostKey(key: String): Pair<String, String>? {
        // For a time key, removing HOST_PREFIX changes nothing and the second removePrefix strips
        // HOST_TIME_PREFIX.
        val parts = key.removePrefix(HOST_PREFIX).removePrefix(HOST_TIME_PREFIX)
            .split("|", limit = 2)
        if (parts.size != 2) return null
        return runCatching {
            String(
                Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_WRAP),
                Charsets.UTF_8,
            ) to String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP),
                Charsets.UTF_8,
            )
        }.getOrNull()
    }

    /**
     * Removes the plain credential and its timestamp; nothing happens when they are absent.
     */
    fun clear(context: Context, ssid: String) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(key(ssid))
            .remove(timeKey(ssid))
            .apply()
    }

    private fun key(ssid: String): String = PREFIX + encoded(ssid)
    private fun timeKey(ssid: String): String = TIME_PREFIX + encoded(ssid)
    /**
     * URL_SAFE avoids "+" and "/", and NO_WRAP avoids line breaks inside preference keys.
     */
    private fun encoded(ssid: String): String = Base64.encodeToString(
        ssid.toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_WRAP,
    )

    /**
     * Returns the existing aliased key if there is one, or else generates it. Because randomized
     * encryption is required, callers can't supply an IV when encrypting.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }
}
