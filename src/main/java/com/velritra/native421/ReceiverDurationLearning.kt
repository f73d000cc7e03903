/*
 * Tracks the longest playback position reported for one track identity and turns it into duration
 * samples. begin sets the identity, observe raises the peak and emits a provisional sample once
 * the peak is at least 20 seconds, passes ReceiverDurationBook.isValid and has grown 15 seconds
 * past the last emitted sample, and finish emits a final sample from the peak and then clears all
 * state.
 */
package com.velritra.native421

internal class ReceiverDurationLearning {
    data class Identity(
        val device: String,
        val source: String,
        val trackNumber: Int,
        val title: String
    )

    data class Sample(
        val identity: Identity,
        val seconds: Int,
        val provisional: Boolean
    )

    private var identity: Identity? = null
    private var peakSeconds = 0
    private var persistedSeconds = 0

    val current: Identity? get() = identity
    val peak: Int get() = peakSeconds

    fun begin(id: Identity, startSeconds: Int = 0) {
        // Calling begin again with an equal identity keeps the current peak, so a repeated track
        // report does not restart learning.
        if (identity == id) return
        identity = id
        peakSeconds = startSeconds.coerceAtLeast(0)
        persistedSeconds = 0
    }

    fun observe(seconds: Int): Sample? {
        val active = identity ?: return null
        if (seconds <= peakSeconds) return null
        peakSeconds = seconds
        if (seconds < ReceiverDurationBook.MIN_LEARNED_SECONDS || !ReceiverDurationBook.isValid(seconds)) return null
        if (seconds < persistedSeconds + PERSIST_STEP_SECONDS) return null
        persistedSeconds = seconds
        return Sample(active, seconds, provisional = true)
    }

    fun finish(): Sample? {
        val active = identity
        val sample = if (active != null && peakSeconds >= ReceiverDurationBook.MIN_LEARNED_SECONDS && ReceiverDurationBook.isValid(peakSeconds)) {
            Sample(active, peakSeconds, provisional = false)
        } else {
            null
        }
        clear()
        return sample
    }

    fun clear() {
        identity = null
        peakSeconds = 0
        persistedSeconds = 0
    }

    companion object {
        const val PERSIST_STEP_SECONDS = 15
    }
}
