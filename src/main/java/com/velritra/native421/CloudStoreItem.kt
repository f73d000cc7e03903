/*
 * Immutable catalog entry for a store track; available defaults true, soldCount zero and
 * ratingIndex 100.
 */
package com.velritra.native421

data class CloudStoreItem(
    val trackId: String,
    val title: String,
    val fileName: String,
    val path: String,
    val priceCents: Int,
    val owned: Boolean,
    val description: String,
    val available: Boolean = true,
    val soldCount: Int = 0,
    val ratingIndex: Int = 100
)
