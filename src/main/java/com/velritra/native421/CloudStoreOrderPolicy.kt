/*
 * For every track id an order lists, keeps the latest such order with its expiry resolved at
 * nowMillis.
 */
package com.velritra.native421

object CloudStoreOrderPolicy {
    fun latestByTrack(orders: List<CloudStoreOrder>, nowMillis: Long): Map<String, CloudStoreOrder> =
        orders
            .flatMap { order -> order.trackIds.map { trackId -> trackId to order } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, trackOrders) ->
                val latest = trackOrders.maxWithOrNull(
                    compareBy<CloudStoreOrder> { it.updatedAt }
                        .thenBy { it.createdAt }
                        .thenBy { it.orderId }
                )!!
                latest.copy(status = latest.effectiveStatus(nowMillis))
            }
}
