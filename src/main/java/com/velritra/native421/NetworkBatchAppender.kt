/*
 * Receives streamed network track batches and applies them to the activity on the UI thread.
 */
package com.velritra.native421

import kotlin.jvm.internal.Ref

internal class NetworkBatchAppender(
    private val activity: TrackListActivity,
    private val firstBatch: Ref.BooleanRef
) : (List<NetworkCatalog.Track>) -> Unit {
    override fun invoke(batch: List<NetworkCatalog.Track>) {
        activity.runOnUiThread {
            // Batches that arrive after the user leaves the network view are dropped.
            if (!activity.showingNetworkCatalog) {
                return@runOnUiThread
            }
            // Only the first delivered batch resets the list; later batches append.
            if (firstBatch.element) {
                firstBatch.element = false
                activity.resetForNetworkStream()
            }
            activity.appendNetworkBatch(batch)
        }
    }
}
