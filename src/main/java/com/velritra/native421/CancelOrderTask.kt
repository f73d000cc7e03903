/*
 * Runs a store-order cancellation as a plain function task, then switches to the UI thread to
 * record the returned order and drop the item from the saved cart, or toast the error.
 */
package com.velritra.native421

import android.widget.Toast

/** Cancels a pending store order, then updates the cart on the UI thread. */
internal class CancelOrderTask(
    private val activity: CloudStoreActivity,
    private val pending: CloudStoreOrder,
    private val item: CloudStoreItem
) : () -> Unit {
    override fun invoke() {
        // runCatching turns any thrown exception into a failed Result, so the UI callback always
        // runs.
        val result = runCatching { activity.client.cancelStoreOrder(pending) }
        activity.runOnUiThread {
            result.onSuccess { order ->
                activity.ordersByTrack[order.trackId] = order
                activity.cartIds.remove(item.trackId)
                activity.saveCart()
                activity.renderSection()
                Toast.makeText(activity, "Order ${order.orderId} has been canceled", Toast.LENGTH_SHORT).show()
            }
            result.onFailure { e ->
                Toast.makeText(activity, "Cancellation failed: ${e.message.orEmpty()}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
