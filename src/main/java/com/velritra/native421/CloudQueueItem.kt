/*
 * Immutable record of one queued cloud request; location defaults to empty and uploaded starts
 * false unless set.
 */
package com.velritra.native421

data class CloudQueueItem(
    val requestId: String,
    val userId: String,
    val alias: String,
    val trackId: String,
    val title: String,
    val fileName: String,
    val path: String,
    val location: String = "",
    val level: Int,
    val createdAt: Long,
    val uploaded: Boolean = false
)
