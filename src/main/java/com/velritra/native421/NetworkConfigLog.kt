/*
 * Records broker configuration events as single lines to logcat and to a file in the app's files
 * directory, and can read back or delete that file. Passwords appear only as set or empty.
 */
package com.velritra.native421

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NetworkConfigLog {
    private const val TAG = "VelriTra-NetworkConfig"
    private const val FILE_NAME = "mqtt-network.log"
    private val lock = Any()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun record(context: Context, event: String, config: PianoNetworkConfig.BrokerConfig, detail: String = "") {
        val line = buildString {
            // SimpleDateFormat is not thread-safe, so callers on different threads take turns.
            append(synchronized(timeFormat) { timeFormat.format(Date()) })
            append(" event=").append(event)
            append(" selection=").append(config.selection)
            append(" host=").append(config.host)
            append(" port=").append(config.port)
            append(" appUser=").append(config.appUsername)
            append(" deviceUser=").append(config.deviceUsername)
            append(" appPassword=").append(if (config.appPassword.isNotEmpty()) "set" else "empty")
            append(" devicePassword=").append(if (config.devicePassword.isNotEmpty()) "set" else "empty")
            // Newlines in detail become spaces so each event stays on one line, which read relies
            // on when it takes the last lines.
            if (detail.isNotBlank()) append(" detail=").append(detail.replace('\n', ' '))
        }
        Log.i(TAG, line)
        // File write failures are swallowed after the logcat line has already been emitted. The
        // lock keeps appends and clear from interleaving.
        runCatching {
            synchronized(lock) {
                file(context).appendText(line + "\n")
            }
        }
    }

    fun read(context: Context, maxLines: Int = 300): String {
        val target = file(context)
        if (!target.isFile) return ""
        return runCatching {
            // A maxLines below 1 is treated as 1. A missing or unreadable file yields an empty
            // string.
            target.readLines().takeLast(maxLines.coerceAtLeast(1)).joinToString("\n")
        }.getOrDefault("")
    }

    fun clear(context: Context) {
        synchronized(lock) {
            runCatching { file(context).delete() }
        }
    }

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)
}
