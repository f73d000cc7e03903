/*
 * Checks how CloudOrderStatus.fromWire turns wire strings into statuses and how CloudStoreOrder
 * changes state through ship, cancel and the deadline check in effectiveStatus and
 * CloudStoreOrderPolicy.latestByTrack. Every order comes from the order helper, so its status
 * always passes through fromWire first.
 */
package com.velritra.native421

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudOrderStatusTest {
    /**
     * Builds order "o1" for track "t1" with fixed other fields; expiresAt defaults to 0, and the
     * expiry test sets its own deadline.
     */
    private fun order(status: String, expiresAt: Long = 0L) =
        CloudStoreOrder("o1", "t1", 300, CloudOrderStatus.fromWire(status), 1L, 2L, expiresAt)

    @Test
    fun wireValuesReadInAnyCaseAndBlankOrUnknownArePending() {
        assertEquals(CloudOrderStatus.SHIPPED, CloudOrderStatus.fromWire("shipped"))
        assertEquals(CloudOrderStatus.COMPLETED, CloudOrderStatus.fromWire("COMPLETED"))
        assertEquals(CloudOrderStatus.CANCELLED, CloudOrderStatus.fromWire("Cancelled"))
        assertEquals(CloudOrderStatus.EXPIRED, CloudOrderStatus.fromWire("expired"))
        assertEquals(CloudOrderStatus.PENDING, CloudOrderStatus.fromWire("pending"))
        assertEquals(CloudOrderStatus.PENDING, CloudOrderStatus.fromWire(""))
        // A value outside the known set reads as pending, the same as an empty string.
        assertEquals(CloudOrderStatus.PENDING, CloudOrderStatus.fromWire("refund-requested"))
    }

    @Test
    fun aPendingOrderPastItsDeadlineReadsExpiredAndCannotBeCancelledOrDownloaded() {
        val pending = order("pending", expiresAt = 1_000L)
        // At 999, one before the deadline of 1_000, the order still reads pending.
        assertEquals(CloudOrderStatus.PENDING, pending.effectiveStatus(999L))
        // At exactly 1_000 latestByTrack reports the order expired, so the deadline itself already
        // counts as past.
        val expired = CloudStoreOrderPolicy.latestByTrack(listOf(pending), 1_000L).getValue("t1")
        assertEquals(CloudOrderStatus.EXPIRED, expired.status)
        // Cancelling an expired order returns it unchanged, while cancelling the pending original
        // does change its status.
        assertEquals(expired, expired.cancel())
        assertFalse(expired.status.canDownload)
        assertEquals(CloudOrderStatus.CANCELLED, pending.cancel().status)
    }

    @Test
    fun onlyDeliveredOrdersDownloadAndShippingKeepsThem() {
        assertFalse(order("pending").status.canDownload)
        assertTrue(order("pending").ship().status.canDownload)
        val completed = order("completed")
        assertTrue(completed.status.canDownload)
        // A completed order is final: ship and cancel both return an equal order.
        assertEquals(completed, completed.ship())
        assertEquals(completed, completed.cancel())
        assertFalse(order("cancelled").status.canDownload)
    }
}
