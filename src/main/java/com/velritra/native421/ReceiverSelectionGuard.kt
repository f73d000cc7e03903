/*
 * Holds back status updates after a local selection until the receiver reports the chosen index or
 * the timeout ends. For example, if marked at 1000 with the default timeout, other indices are
 * rejected until 3500.
 */
package com.velritra.native421

internal class ReceiverSelectionGuard {
    private var pendingIndex = -1
    private var expiresAtMillis = 0L

    fun markPending(index: Int, nowMillis: Long, timeoutMillis: Long = 2_500) {
        pendingIndex = index
        expiresAtMillis = nowMillis + timeoutMillis
    }

    fun accepts(statusIndex: Int, nowMillis: Long): Boolean {
        if (pendingIndex < 0) return true
        if (statusIndex == pendingIndex || nowMillis >= expiresAtMillis) {
            clear()
            return true
        }
        return false
    }

    fun clear() {
        pendingIndex = -1
        expiresAtMillis = 0L
    }
}
