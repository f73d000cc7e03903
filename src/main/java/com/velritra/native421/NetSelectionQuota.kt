/*
 * Caps how many distinct network tracks a user may download, using a stored member level and
 * whether any piano device is bound. Downloads are recorded as a persisted set of trimmed,
 * lowercased file names plus a running count. blockedDownload and blockedPick compare that count
 * with limit before an action. When the cap would be passed, they show a dialog whose positive
 * button opens device management.
 */
package com.velritra.native421

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences

object NetSelectionQuota {
    private const val KEY_IDS = "NET累计下载曲目"
    private const val KEY_COUNT = "NET累计下载数"

    /** 已绑定钢琴设备时 limit 返回此值，表示不限量。 */
    const val UNLIMITED = Int.MAX_VALUE

    fun limit(app: PianoApplication): Int {
        val prefs = app.state.prefs
        // A missing level reads as 1, and lower stored values are raised to 1.
        val level = prefs.getInt("会员等级", 1).coerceAtLeast(1)
        val store = DeviceProfileStore(prefs)
        // Any saved network or Bluetooth profile, or a non-blank default device of either kind,
        // lifts the cap.
        val hasPiano = store.network().isNotEmpty() ||
            store.bluetooth().isNotEmpty() ||
            !prefs.getString("网络默认设备", null).isNullOrBlank() ||
            !prefs.getString("蓝牙默认设备", null).isNullOrBlank()
        return limitFor(level, hasPiano)
    }

    fun limit(activity: Activity): Int =
        limit(activity.application as PianoApplication)

    fun pickerLimit(activity: Activity): Int =
        limit(activity)

    private fun ids(prefs: android.content.SharedPreferences): MutableSet<String> =
        (prefs.getStringSet(KEY_IDS, emptySet()) ?: emptySet()).toMutableSet()

    fun downloadedCount(app: PianoApplication): Int =
        app.state.prefs.getInt(KEY_COUNT, 0)

    private fun keyOf(fileName: String, title: String): String {
        val base = fileName.ifBlank { TrackTitle.display(title) }
        return base.trim().lowercase()
    }

    fun newDownloadCount(app: PianoApplication, fileNames: Collection<String>): Int {
        val known = ids(app.state.prefs)
        // Names are normalized the same way recordDownloads normalizes them, and duplicates within
        // one call count once.
        return fileNames
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
            .distinct()
            .count { it !in known }
    }

    fun recordDownloads(app: PianoApplication, fileNames: Collection<String>) {
        val prefs = app.state.prefs
        val known = ids(prefs)
        var added = 0
        // Only names new to the set raise added, so a file is never counted twice. If none are
        // new, nothing is written.
        fileNames.forEach { fileName ->
            val key = fileName.trim().lowercase()
            if (key.isBlank()) return@forEach
            if (known.add(key)) added++
        }
        if (added == 0) return
        prefs.edit()
            .putStringSet(KEY_IDS, known)
            .putInt(KEY_COUNT, prefs.getInt(KEY_COUNT, 0) + added)
            .apply()
    }

    fun blockedDownload(activity: Activity, newTracks: Int): Boolean {
        val app = activity.application as PianoApplication
        val max = limit(app)
        if (max == UNLIMITED) return false
        val used = downloadedCount(app)
        // Example: level 1 gives max 10. With used 8 and newTracks 3 the total is 11, so the
        // dialog shows remaining 2 and true is returned. A non-positive newTracks never blocks.
        if (newTracks <= 0 || used + newTracks <= max) return false
        showLimit(activity, max, used, (max - used).coerceAtLeast(0))
        return true
    }

    fun blockedPick(activity: Activity, pickedHere: Int): Boolean {
        val app = activity.application as PianoApplication
        val max = limit(app)
        if (max == UNLIMITED) return false
        val used = downloadedCount(app)
        // This blocks once the sum reaches max. With max 10 and used 9, pickedHere 0 passes but
        // pickedHere 1 is blocked.
        if (pickedHere + used < max) return false
        showLimit(activity, max, used, (max - used).coerceAtLeast(0))
        return true
    }

    private fun showLimit(activity: Activity, max: Int, used: Int, remaining: Int) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.net_quota_title)
            .setMessage(activity.getString(R.string.net_quota_message, max, used, remaining))
            .setNegativeButton(R.string.guest_upgrade_later, null)
            .setPositiveButton(R.string.net_quota_bind) { _, _ ->
                activity.startActivity(Intent(activity, DeviceManagementActivity::class.java))
            }
            .show()
    }

    /**
     * Level 3 or more allows 100, level 2 allows 50 and lower levels allow 10.
     */
    fun limitFor(level: Int, hasPianoHost: Boolean): Int = when {
        hasPianoHost -> UNLIMITED
        level >= 3 -> 100
        level == 2 -> 50
        else -> 10
    }
}
