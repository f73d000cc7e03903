/*
 * Holds an immutable order whose changes return copies. effectiveStatus reports a pending order as
 * expired once its deadline has passed, without changing the stored status.
 */
package com.velritra.native421

data class CloudStoreOrder(
    val orderId: String,
    val trackId: String,
    val amountCents: Int,
    val status: CloudOrderStatus,
    val createdAt: Long,
    val updatedAt: Long,
    val expiresAt: Long,
    val deliveredAt: Long = 0L,
    val trackIds: List<String> = listOf(trackId)
) {
    fun effectiveStatus(nowMillis: Long): CloudOrderStatus {
        // An expiresAt of zero or less means no deadline, so such a pending order stays pending.
        return if (status == CloudOrderStatus.PENDING && expiresAt > 0L && expiresAt <= nowMillis) {
            CloudOrderStatus.EXPIRED
        } else {
            status
        }
    }

    fun cancel(): CloudStoreOrder {
        return if (status.canCancel) copy(status = CloudOrderStatus.CANCELLED) else this
    }

    fun ship(): CloudStoreOrder {
        return if (status.isDelivered) this else copy(status = CloudOrderStatus.SHIPPED)
    }
}
