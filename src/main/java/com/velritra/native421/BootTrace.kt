/*
 * Logs each start-up step with the time elapsed since the first mark.
 */
package com.velritra.native421

import android.os.SystemClock
import android.util.Log

object BootTrace {
    private var startedAt = 0L

    fun mark(label: String) {
        val now = SystemClock.elapsedRealtime()
        if (startedAt == 0L) startedAt = now
        Log.d("BootTrace", "$label +${now - startedAt} ms")
    }
}
