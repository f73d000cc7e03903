/*
 * Runs on the activity's handler, growing revealedSelectedTrackCount on each pass and re-posting
 * itself until the whole list is shown, then clearing selectedTrackRevealRunnable.
 */
package com.velritra.native421

import android.util.Log

/**
 * Reveals the selected-track list in batches of 80 rows, posting the next
 * batch 24 ms later until every row is shown.
 */
internal class SelectedTrackRevealer(
    private val generation: Int,
    private val activity: MainActivity,
    private val total: Int
) : Runnable {
    override fun run() {
        // A newer render changes the generation, so a leftover runnable from an older list stops
        // here without touching the count.
        if (generation != activity.selectedTrackRenderGeneration) return
        // For a total of 200 the count goes 80, 160, then 200 under the minOf cap, and the third
        // pass ends the loop.
        activity.revealedSelectedTrackCount = minOf(
            total,
            activity.revealedSelectedTrackCount + 80
        )
        activity.selectedTrackAdapter.notifyDataSetChanged()

        // Scroll to a pending row once it has been revealed.
        val targetPosition = activity.pendingScrollSelectedPosition
        // The pending row, -1 when there is none, is cleared before scrolling so later passes do
        // not scroll again.
        if (targetPosition in 0 until activity.revealedSelectedTrackCount) {
            activity.pendingScrollSelectedPosition = -1
            activity.scrollSelectedTrackIntoView()
            Log.d(
                "VelriTra-Playback",
                "progressive list revealed current row position=$targetPosition"
            )
        }
        if (activity.revealedSelectedTrackCount < total) {
            activity.handler.postDelayed(
                this,
                24L
            )
        } else {
            activity.selectedTrackRevealRunnable = null
            Log.d(
                "VelriTra-Playback",
                "selected track list complete shown=${activity.revealedSelectedTrackCount}"
            )
        }
    }
}
