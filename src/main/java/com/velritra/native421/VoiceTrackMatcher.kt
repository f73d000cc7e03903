/*
 * Ranks named tracks against a query. Both sides go through the same normalization, then each
 * track gets a tiered score minus its length difference from the query, so closer-length names win
 * within a tier.
 */
package com.velritra.native421

import kotlin.math.abs

object VoiceTrackMatcher {
    private val extension = Regex("""\.(mid|midi|fil|pmf|eseq)$""", RegexOption.IGNORE_CASE)
    private val leadingNumber = Regex("""^[0-9]+[\s._-]*""")
    private val ignored = Regex("""[\s，。,.!?！？、：:；;“”"'（）()\[\]【】\-]""")

    /**
     * The extension is stripped before punctuation is dropped, because the extension pattern needs
     * its dot; "01 Song.mid" becomes "song".
     */
    fun normalize(value: String): String {
        return value
            .trim()
            .replace(extension, "")
            .replace(leadingNumber, "")
            .replace(ignored, "")
            .lowercase()
    }

    fun rank(tracks: List<Pair<Int, String>>, query: String): List<VoiceTrackMatch> {
        val target = normalize(query)
        // A blank target would be contained in every name, so an empty result is returned instead.
        if (target.isBlank()) {
            return emptyList()
        }
        return tracks.mapIndexedNotNull { index, item ->
            val candidate = normalize(item.second)
            // Exact match ranks above prefix match, which ranks above substring match.
            val baseScore = when {
                candidate == target -> 1000
                candidate.startsWith(target) -> 850
                candidate.contains(target) -> 700
                else -> 0
            }
            if (baseScore == 0) {
                null
            } else {
                VoiceTrackMatch(
                    index = index,
                    title = item.second,
                    score = baseScore - abs(candidate.length - target.length),
                )
            }
        }.sortedWith(compareByDescending<VoiceTrackMatch> { it.score }.thenBy { it.index })
    }
}
