/*
 * Keeps learned track durations in private SharedPreferences through a ReceiverDurationBook. Every
 * Int entry is loaded into the book on construction, and remember rewrites the file from the
 * book's snapshot only when the book reports a change. getInstance shares one store per process.
 */
package com.velritra.native421

import android.content.Context
import android.content.SharedPreferences

internal class ReceiverDurationStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val book = ReceiverDurationBook(
        prefs.all.mapNotNull { (key, value) -> (value as? Int)?.let { key to it } }.toMap()
    )

    fun remember(
        device: String,
        source: String,
        trackNumber: Int,
        title: String,
        seconds: Int,
        authoritative: Boolean = true
    ): Boolean {
        val changed = book.remember(device, source, trackNumber, title, seconds, authoritative)
        if (changed) persist()
        return changed
    }

    fun duration(device: String, source: String, trackNumber: Int, title: String): Int =
        book.duration(device, source, trackNumber, title)

    fun durationByTitle(device: String, source: String, title: String): Int =
        book.durationByTitle(device, source, title)

    private fun persist() {
        val snapshot = book.snapshot()
        // Clearing first drops keys that are missing from the snapshot, so the file mirrors the
        // book exactly; apply writes asynchronously.
        val editor = prefs.edit().clear()
        snapshot.forEach { (key, value) -> editor.putInt(key, value) }
        editor.apply()
    }

    companion object {
        private const val PREFS_NAME = "velritra_receiver_track_durations"

        @Volatile
        private var shared: ReceiverDurationStore? = null

        fun getInstance(context: Context): ReceiverDurationStore {
            val current = shared
            if (current != null) return current
            // The volatile read skips the lock once the store is set, and the second check stops
            // two threads from building separate stores.
            return synchronized(this) {
                shared ?: ReceiverDurationStore(context.applicationContext).also { shared = it }
            }
        }
    }
}
