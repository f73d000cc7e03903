/*
 * Store order states as the cloud service reports them; fromWire reads the service's status
 * string case-insensitively and takes a blank or unknown value as PENDING.
 */
package com.velritra.native421

enum class CloudOrderStatus {
    PENDING,
    SHIPPED,
    COMPLETED,
    CANCELLED,
    EXPIRED;

    /** Only an order still awaiting payment can be cancelled. */
    val canCancel: Boolean
        get() = this == PENDING

    val isDelivered: Boolean
        get() = this == SHIPPED || this == COMPLETED

    /** A delivered order's tracks may be downloaded. */
    val canDownload: Boolean
        get() = isDelivered

    companion object {
        fun fromWire(value: String): CloudOrderStatus =
            when (value.trim().lowercase()) {
                "shipped", "paid", "delivered" -> SHIPPED
                "completed", "complete" -> COMPLETED
                "cancelled", "canceled" -> CANCELLED
                "expired" -> EXPIRED
                else -> PENDING
            }
    }
}
