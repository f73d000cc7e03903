/*
 * After a sync, clears the selection and last-added track, re-renders, and asks the user to
 * reselect tracks.
 */
package com.velritra.native421

internal class SyncCompleteReset(
    private val activity: TrackListActivity
) : () -> Unit {
    override fun invoke() {
        activity.selected.clear()
        activity.lastAddedTrackNo = -1
        activity.render()
        activity.toast("Sync complete, please select tracks again")
    }
}
