/*
 * Learns the lengths of TF card and USB stick tracks from the receiver's own frames. A 0x77 frame
 * gives a track's length outright; 0x62 status frames give the playing track and its elapsed time,
 * whose peak is kept as a learned length when the track changes or playback stops. Tracks are
 * named from the synced TF and USB tables, and lengths go to ReceiverDurationStore.
 */
package com.velritra.native421

import android.content.Context

class ReceiverDurationRecorder private constructor(
    private val store: ReceiverDurationStore,
    private val state: E4AState,
) {
    private val learning = ReceiverDurationLearning()
    private val tracker = ReceiverPlaybackTrackTracker()

    /**
     * Called for every parsed update, on the thread that fed the parser.
     */
    @Synchronized
    internal fun onFrame(update: OriginalFrameParser.Update) {
        val source = state.playerType
        update.trackDuration?.let { (trackNumber, seconds) ->
            val title = titleOf(source, trackNumber)
            if (title.isNotBlank()) store.remember(state.currentDevice, source, trackNumber, title, seconds, authoritative = true)
        }
        if (update.playbackState == 3) {
            keep(learning.finish())
            tracker.reset()
            return
        }
        val trackNumber = update.playbackTrackNumber ?: return
        val elapsed = update.elapsedSeconds ?: return
        // A new track closes the previous one's learning with the peak it reached.
        if (tracker.update(trackNumber)) keep(learning.finish())
        if (!ReceiverDurationBook.isReceiverSource(source)) return
        val title = titleOf(source, trackNumber)
        if (title.isBlank()) return
        learning.begin(ReceiverDurationLearning.Identity(state.currentDevice, source, trackNumber, title), elapsed)
        keep(learning.observe(elapsed))
    }

    /**
     * A learned peak may fall short of the real length, so it is kept as a fallback that a 0x77
     * length always replaces.
     */
    private fun keep(sample: ReceiverDurationLearning.Sample?) {
        val id = sample?.identity ?: return
        store.remember(id.device, id.source, id.trackNumber, id.title, sample.seconds, authoritative = false)
    }

    private fun titleOf(source: String, trackNumber: Int): String = when (source) {
        "TF CARD" -> state.tfTrackNos.indexOf(trackNumber).takeIf { it >= 0 }?.let { state.tfNames.getOrNull(it) }.orEmpty()
        "USB stick" -> state.usbNames.getOrNull(trackNumber - 1).orEmpty()
        else -> ""
    }

    companion object {
        fun create(context: Context, state: E4AState): ReceiverDurationRecorder =
            ReceiverDurationRecorder(ReceiverDurationStore.getInstance(context), state)
    }
}
