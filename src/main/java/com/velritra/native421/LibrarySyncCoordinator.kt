/*
 * Runs a TF-card or U-disk library sync against the host. begin starts a worker thread that waits
 * for the connection, sends stop and then the sync request, and watches for stalled progress. The
 * class replaces the connection's progress and table callbacks, keeping the earlier ones so that
 * release can put them back. Progress frames update progress and total, the parsed listener
 * records the total the device reports, and the table callbacks check the parsed count against
 * that total, save the list and end through finish. Every ending goes through finish or cancel,
 * which clear syncing and state.librarySyncActive and then fire onChanged before onCompleted.
 */
package com.velritra.native421

import android.content.Context
import android.os.SystemClock

/** Coordinates TF/U-disk transfers with the original host's function flow. */
class LibrarySyncCoordinator(
    context: Context,
    private val connection: OriginalConnection,
    private val state: E4AState,
) {
    private val library = TrackLibrary(state.prefs)
    /**
     * These are captured before init overwrites them, so release can restore whatever handlers
     * were installed earlier.
     */
    private val previousOnSyncProgress = connection.onSyncProgress
    private val previousOnTfTable = connection.onTfTable
    private val previousOnUsbTable = connection.onUsbTable

    @Volatile var syncing: Boolean = false; private set
    @Volatile var progress: Int = 0; private set
    @Volatile var processed: Int = 0; private set
    @Volatile var total: Int = 0; private set
    @Volatile var message: String = ""; private set
    @Volatile private var lastProgressAt = 0L
    @Volatile private var previousPlayerType: String = ""
    /**
     * Allows exactly one automatic TF retry after a count mismatch. begin resets it, but the
     * internal retry does not.
     */
    private var mismatchRetryCount: Int = 0

    /**
     * Records the total the device announces for either medium, and the table callbacks later
     * compare the parsed count against it. A new total fires onChanged only while syncing, but a
     * sync-start flag always fires it.
     */
    private val parsedListener: (OriginalFrameParser.Update) -> Unit = { update ->
        update.tfTotal?.let { total = it; if (syncing) onChanged?.invoke(progress, total, message) }
        update.usbTotal?.let { total = it; if (syncing) onChanged?.invoke(progress, total, message) }
        if (update.tfSyncStarted || update.usbSyncStarted) onChanged?.invoke(progress, total, message)
    }

    var onChanged: ((Int, Int, String) -> Unit)? = null
    var onCompleted: ((Boolean, String) -> Unit)? = null

    init {
        // Percentages use integer division: cur 37 of tot 120 gives 30. With tot 0 the raw count
        // becomes progress and total stays 0. Each call refreshes lastProgressAt, which keeps the
        // stall watchdog in beginInternal from firing.
        connection.onSyncProgress = { cur, tot ->
            lastProgressAt = SystemClock.elapsedRealtime()
            processed = cur
            if (tot > 0) { progress = cur * 100 / tot; total = tot } else { progress = cur; total = 0 }
            onChanged?.invoke(progress, total, message)
        }
        connection.onTfTable = { names, attrs, trackNos ->
            state.tfNames = names; state.tfAttrs = attrs; state.tfTrackNos = trackNos
            val st = TrackLibrary.fromSync(names, attrs, trackNos)
            val actualCount = LibrarySyncVerifier.tfFileCount(attrs)
            if (actualCount == 0) {
                abortEmptySync(tf = true)
            } else if (!LibrarySyncVerifier.expectedCountMatches(actualCount, total)) {
                // This branch is reached only when total is positive and differs from the parsed
                // count, so the division is defined: 57 parsed of 60 reported gives 95.
                progress = actualCount * 100 / total
                if (mismatchRetryCount == 0) {
                    mismatchRetryCount++
                    finish(false, "TF sync incomplete: parsed $actualCount tracks, device reported $total, auto-retrying")
                    // finish has already cleared syncing, so the guard in beginInternal lets the
                    // retry through. Passing false keeps the counter at 1, so a second mismatch
                    // ends in the failure branch.
                    Thread { Thread.sleep(400); beginInternal(tf = true, resetMismatchRetry = false) }.start()
                } else {
                    finish(false, "TF sync failed: parsed $actualCount tracks, device reported $total")
                }
            } else {
                total = actualCount
                mismatchRetryCount = 0
                // The cache is saved only when the counts agree or no total was reported, so a
                // partial table never replaces it.
                library.saveTf(state.currentDevice, st, actualCount)
                state.normalState = false
                finish(true, "TF sync complete, $actualCount tracks in total")
            }
        }
        connection.onUsbTable = { names ->
            val old = library.loadUsb(state.currentDevice)
            state.usbNames = names
            val actualCount = names.size
            if (actualCount == 0) {
                abortEmptySync(tf = false)
            } else if (!LibrarySyncVerifier.expectedCountMatches(actualCount, total)) {
                // Unlike the TF path, a U-disk mismatch is not retried.
                finish(false, "U-disk sync check failed: received $actualCount tracks, device reported $total")
            } else {
                total = actualCount
                val changed = old != names
                library.saveUsb(state.currentDevice, names, if (total > 0) total else names.size)
                if (changed) {
                    state.normalState = false
                    if (state.playerType == "USB stick") restoreUsbPlaybackAfterSync()
                }
                finish(true, "U-disk sync complete, ${names.size} tracks in total")
            }
        }
        connection.addParsedListener(parsedListener)
    }

    fun loadCachedTf(): List<TrackLibrary.TfEntry> = library.loadTf(state.currentDevice)
    fun loadCachedUsb(): List<String> = library.loadUsb(state.currentDevice)
    fun cachedTfTotal(device: String): Int = library.cachedTfTotal(device)
    fun cachedUsbTotal(device: String): Int = library.cachedUsbTotal(device)

    fun begin(isTf: Boolean) = beginInternal(isTf, resetMismatchRetry = true)

    private fun beginInternal(tf: Boolean, resetMismatchRetry: Boolean) {
        // A second begin while a sync is running is ignored.
        if (syncing) return
        if (resetMismatchRetry) mismatchRetryCount = 0
        // Remembered so restoreHostAfterSync can return the host to the mode it had before the
        // sync.
        previousPlayerType = state.playerType
        syncing = true
        state.librarySyncActive = true
        progress = 0
        processed = 0
        // total starts at 0, so expectedCountMatches accepts any count until the device reports
        // one.
        total = 0
        lastProgressAt = SystemClock.elapsedRealtime()
        message = if (tf) "Syncing TF card…" else "Syncing U disk…"
        if (tf) connection.parser.beginTfSync() else connection.parser.beginUsbSync()
        onChanged?.invoke(progress, total, message)
        Thread {
            try {
                var waited = 0
                // Polls for the connection in 100 ms steps for up to 15 s.
                while (!connection.isConnected && waited < 15000) { Thread.sleep(100); waited += 100 }
                // A cancel during the wait has already ended this sync; nothing more is sent or reported.
                if (!syncing) return@Thread
                if (!connection.isConnected) {
                    finish(false, "Connection is not ready yet, please try syncing again later"); return@Thread
                }
                // Stop goes out first, with a 200 ms gap before the sync request.
                connection.send(GqProtocol.stop); Thread.sleep(200)
                connection.send(if (tf) GqProtocol.syncTf else GqProtocol.syncUsb)
                // Loops until finish or cancel clears syncing, or until no progress frame has
                // arrived for 45 s. Only progress frames and begin refresh lastProgressAt; table
                // callbacks do not.
                while (syncing && SystemClock.elapsedRealtime() - lastProgressAt <= SYNC_STALL_TIMEOUT_MS) {
                    Thread.sleep(250)
                }
                if (syncing) {
                    restoreHostAfterSync()
                    finish(false, "Sync timed out; the host has been told to exit sync mode, please sync again")
                }
            } catch (e: Exception) { finish(false, "Failed to start sync: ${e.message}") }
        }.start()
    }

    fun cancel() {
        if (!syncing) return
        syncing = false
        state.librarySyncActive = false
        progress = 0
        connection.parser.reset()
        restoreHostAfterSync()
        // The message is a public constant, so onCompleted listeners can tell a cancel apart from
        // other failures.
        message = CANCELLED_MESSAGE
        onChanged?.invoke(progress, total, message)
        onCompleted?.invoke(false, message)
    }

    fun release() {
        // Cancelling first sends the recovery steps and reports to listeners while they are still
        // attached.
        if (syncing) cancel()
        connection.removeParsedListener(parsedListener)
        connection.onSyncProgress = previousOnSyncProgress
        connection.onTfTable = previousOnTfTable
        connection.onUsbTable = previousOnUsbTable
        onChanged = null; onCompleted = null
    }

    private fun restoreUsbPlaybackAfterSync() {
        val tracks = state.selectedUsbTracks
        val active = tracks.isNotEmpty()
        // Clamps playIndex into the selected list, and an empty list gives the range 0..0. For
        // example, with 5 tracks and playIndex 7, zeroBased is 4 and position 5 is passed.
        val zeroBased = state.playIndex.coerceIn(0, (tracks.size - 1).coerceAtLeast(0))
        // Without a selection, the track number is the 1-based playIndex.
        val restoredTrack = if (active) tracks[zeroBased].first else state.playIndex.coerceAtLeast(0) + 1
        val steps = UsbNativePlayback.syncRestore(active, zeroBased + 1, restoredTrack)
        Thread {
            for (step in steps) {
                // A failed send stops the rest of the sequence.
                if (!connection.send(step.frame)) return@Thread
                if (step.pauseAfterMs > 0) Thread.sleep(step.pauseAfterMs)
            }
        }.start()
    }

    private fun abortEmptySync(tf: Boolean) {
        restoreHostAfterSync()
        finish(false, if (tf) "No tracks on the TF card; sync cancelled and the host has been told to exit sync mode"
        else "No tracks on the U disk; sync cancelled and the host has been told to exit sync mode")
    }

    private fun restoreHostAfterSync() {
        // Falls back to the current player type when none was recorded.
        val targetMode = previousPlayerType.ifBlank { state.playerType }
        val volumeHex = PlaybackVolumePolicy.protocolVolume(state.prefs.getInt("\u64ad\u653e\u97f3\u91cf", 49))
        Thread {
            for (step in LibrarySyncRecoveryPolicy.steps(targetMode, volumeHex)) {
                if (!connection.send(step.frame)) return@Thread
                if (step.pauseAfterMs > 0) Thread.sleep(step.pauseAfterMs)
            }
        }.start()
    }

    private fun finish(success: Boolean, text: String) {
        // A failure keeps the last progress value, so listeners see where the sync stopped.
        syncing = false; state.librarySyncActive = false; progress = if (success) 100 else progress
        message = text
        onChanged?.invoke(progress, total, message)
        onCompleted?.invoke(success, message)
    }

    companion object {
        private const val SYNC_STALL_TIMEOUT_MS = 45_000L
        const val CANCELLED_MESSAGE = "SYNC_CANCELLED"
    }
}
