/*
 * Keeps learned track lengths for TF card and USB stick sources, keyed by device, source and
 * normalized title. remember writes under a device-scoped key, or under a device-less key when the
 * device normalizes to blank. duration reads the scoped key first and falls back to the
 * device-less one. The signed map from snapshot can be passed back to the constructor to restore
 * state.
 */
package com.velritra.native421

import java.util.Locale
import kotlin.math.abs

/**
 * Stores track durations per title for receiver sources (TF card, USB stick).
 *
 * Positive values are authoritative; negative values mark non-authoritative
 * fallbacks, which never replace an authoritative entry.
 */
class ReceiverDurationBook(initial: Map<String, Int> = emptyMap()) {
    private val values = LinkedHashMap<String, Int>()

    init {
        initial.forEach { (key, seconds) ->
            if (key.isNotBlank() && isValid(abs(seconds))) {
                // Entries keep their sign, so restored fallbacks stay negative. Entries whose
                // magnitude is zero or out of range are dropped.
                values[key] = if (seconds > 0) abs(seconds) else -abs(seconds)
            }
        }
    }

    fun remember(
        device: String,
        source: String,
        trackNumber: Int,
        title: String,
        seconds: Int,
        authoritative: Boolean = true,
    ): Boolean {
        // Returns true only when the map actually changed, and seconds must lie in 5..14400.
        if (!isReceiverSource(source) || !isValid(seconds)) return false
        val key = titleKey(device, source, title) ?: return false
        val previous = values[key]
        val previousSeconds = previous?.let { abs(it) }
        val previousConfirmed = previous != null && previous > 0
        // An authoritative value always overwrites an existing entry, even a longer one. A
        // fallback never replaces a confirmed entry.
        if (!authoritative && previousConfirmed) return false
        // For example, with a stored fallback of -100, a fallback of 104 is rejected and 105 is
        // stored as -105.
        if (!authoritative && previousSeconds != null && seconds <= previousSeconds + LEARN_TOLERANCE_SECONDS) {
            // A fallback only replaces an earlier fallback when it is clearly longer.
            return false
        }
        val stored = if (authoritative) seconds else -seconds
        if (previous == stored) return false
        values[key] = stored
        return true
    }

    fun duration(
        device: String,
        source: String,
        trackNumber: Int,
        title: String,
    ): Int {
        if (!isReceiverSource(source)) return 0
        val scoped = scopedKey(device, source, title)
        // Signs are dropped on read, and a result of 0 means neither key has an entry.
        if (scoped != null) values[scoped]?.let { return abs(it) }
        val legacy = legacyKey(source, title)
        if (legacy != null) values[legacy]?.let { return abs(it) }
        return 0
    }

    fun durationByTitle(
        device: String,
        source: String,
        title: String,
    ): Int = duration(device, source, 0, title)

    /**
     * Returns a copy, so later remember calls don't alter it.
     */
    fun snapshot(): Map<String, Int> = LinkedHashMap(values)

    companion object {
        const val MIN_DURATION_SECONDS = 5
        const val MAX_DURATION_SECONDS = 4 * 60 * 60
        const val MIN_LEARNED_SECONDS = 20
        private const val LEARN_TOLERANCE_SECONDS = 4

        fun isReceiverSource(source: String): Boolean =
            source == "TF CARD" || source == "USB stick"

        // Strips a trailing extension of one to five letters or digits, removes whitespace and the
        // listed ASCII and full-width punctuation, then lowercases, so " My_Song (Live).MP3 "
        // becomes "mysonglive".
        fun normalizedTitle(title: String): String =
            title.trim()
                .replace(Regex("\\.[A-Za-z0-9]{1,5}$"), "")
                .replace(Regex("[\\s，。,.!?！？、：:；;“”\"'（）()\\[\\]【】_\\-]"), "")
                .lowercase(Locale.ROOT)

        fun titleKey(
            device: String,
            source: String,
            title: String,
        ): String? {
            if (!isReceiverSource(source)) return null
            return scopedKey(device, source, title) ?: legacyKey(source, title)
        }

        private fun scopedKey(
            device: String,
            source: String,
            title: String,
        ): String? {
            val normalizedDevice = MediaSelectionScope.normalize(device)
            if (normalizedDevice.isBlank()) return null
            val name = normalizedTitle(title)
            if (name.isBlank()) return null
            return "$normalizedDevice|$source|$name"
        }

        private fun legacyKey(
            source: String,
            title: String,
        ): String? {
            val name = normalizedTitle(title)
            if (name.isBlank()) return null
            return "$source|$name"
        }

        // Minutes are not capped at 59, so 3725 gives "62:05", and negative input gives "00:00".
        fun format(seconds: Int): String =
            String.format(Locale.US, "%02d:%02d", seconds.coerceAtLeast(0) / 60, seconds.coerceAtLeast(0) % 60)

        fun isValid(seconds: Int): Boolean =
            seconds in MIN_DURATION_SECONDS .. MAX_DURATION_SECONDS
    }
}
