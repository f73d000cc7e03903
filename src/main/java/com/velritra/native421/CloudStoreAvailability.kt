/*
 * Decides store-item readiness from an optional flag and status text, labelled ready or preparing.
 */
package com.velritra.native421

/** Readiness rule for cloud-store items. */
object CloudStoreAvailability {
    private val readyStates = setOf("ready", "available", "published", "complete")

    fun isReady(availableFlag: Boolean?, status: String?): Boolean {
        if (availableFlag == false) return false
        val raw = status.orEmpty().trim().lowercase()
        // Null or blank status counts as ready, and " Published " normalizes to published, also
        // ready; only an explicit false flag blocks.
        return raw.isEmpty() || raw in readyStates
    }

    fun displayState(availableFlag: Boolean?, status: String?): String =
        if (isReady(availableFlag, status)) "ready" else "preparing"
}
