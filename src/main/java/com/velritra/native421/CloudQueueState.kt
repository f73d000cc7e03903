/*
 * Snapshot of a queue's level, starter, optional current item and pending items.
 */
package com.velritra.native421

data class CloudQueueState(
    val level: Int,
    val current: CloudQueueItem?,
    val startedBy: String,
    val queue: List<CloudQueueItem>
)
