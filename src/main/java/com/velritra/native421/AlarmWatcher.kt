/*
 * Polls a stored alarm list and brings MainActivity up with a song code when an alarm is due.
 * start schedules a self-reposting runnable that calls check. check parses the alarm lines,
 * filters them by time, enable bit, AlarmToneCodec and matchesRepeat, and writes a per-minute
 * stamp before calling fire. fire falls back to notify, whose title comes from alarmSongTitle.
 */
package com.velritra.native421

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Calendar

/**
 * Polls the "alarms421" schedule in SharedPreferences every 15 seconds on the
 * main looper. When an enabled alarm matches the current minute, it launches
 * MainActivity with the alarm's song. If the launch fails, it posts a
 * notification instead.
 */
object AlarmWatcher {
    const val EXTRA_ALARM_SONG = "alarm_song"
    private const val TAG = "VelriTra-Alarm"
    private const val PREFS = "velritra"
    private const val STAMP_KEY = "alarmFiredStamp"
    private const val NOTIFICATION_ID = 7001
    private const val CHANNEL_ID = "alarm_playback"

    private var started = false

    /** Idempotent; only the first call starts polling. */
    fun start(context: Context) {
        if (started) return
        started = true
        // The application context is kept because the runnable reposts itself after every run and
        // would otherwise keep the caller alive.
        val app = context.applicationContext
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                // Exceptions from check are swallowed so the repost below still runs and polling
                // continues.
                runCatching { check(app) }
                handler.postDelayed(this, 15_000L)
            }
        })
    }

    private fun check(app: Context) {
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // One alarm per line, with at least ten comma-separated fields: f[0] flags, f[2..4] date,
        // f[5] weekday mask, f[6] hour, f[7] minute and f[9] song code.
        val raw = prefs.getString("alarms421", "").orEmpty()
        if (raw.isBlank()) return
        val now = Calendar.getInstance()
        // Twelve-digit minute key built from the year, the 1-based month (Calendar.MONTH counts
        // from 0), the day, the hour and the minute.
        val stamp = String.format(
            "%04d%02d%02d%02d%02d",
            now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
            now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE)
        )
        // The same minute never fires twice, even across an app restart
        if (prefs.getString(STAMP_KEY, "") == stamp) return
        for (line in raw.lineSequence()) {
            if (line.isBlank()) continue
            val f = line.split(',')
            if (f.size < 10) continue
            val mode = f[0].toIntOrNull() ?: continue
            // The low three bits of mode hold the repeat mode that matchesRepeat reads.
            if (mode and 0x80 == 0) continue // not enabled
            if (f[6].toIntOrNull() != now.get(Calendar.HOUR_OF_DAY)) continue
            if (f[7].toIntOrNull() != now.get(Calendar.MINUTE)) continue
            val song = f[9].toIntOrNull() ?: 0
            if (!AlarmToneCodec.isLocal(song) && !AlarmToneCodec.isNet(song)) continue
            if (!matchesRepeat(mode, f, now)) continue
            // The loop does not break, so every alarm matching this minute fires in this pass,
            // while later polls in the same minute stop at the stamp check.
            prefs.edit().putString(STAMP_KEY, stamp).apply()
            Log.i(TAG, "alarm hit song=$song at $stamp")
            fire(app, song)
        }
    }

    /** Launches the activity; falls back to a notification if that fails. */
    private fun fire(app: Context, song: Int) {
        // NEW_TASK is required when starting from an application context; CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity instead of stacking another.
        val launch = Intent(app, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            .putExtra(EXTRA_ALARM_SONG, song)
        // From the background, Android 10 and later drop the launch without throwing, so there the
        // notification is posted instead; otherwise a thrown exception triggers it.
        val process = ActivityManager.RunningAppProcessInfo().also(ActivityManager::getMyMemoryState)
        val started = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) &&
            runCatching { app.startActivity(launch) }.isSuccess
        Log.i(TAG, "alarm launch started=$started")
        if (!started) notify(app, song)
    }

    /** Checks the alarm's repeat mode (low three bits of mode) against today's date. */
    private fun matchesRepeat(mode: Int, f: List<String>, now: Calendar): Boolean =
        when (mode and 0x7) {
            // Unparsable date fields become 0, so a 0 year matches any year, but a 0 month or day
            // never matches. Modes other than 1 and 4 fire daily.
            ScheduleCodec.REPEAT_ONCE -> { // specific date: f[2](year%100, 0 = any year), f[3](month), f[4](day)
                val year = f[2].toIntOrNull() ?: 0
                val month = f[3].toIntOrNull() ?: 0
                val day = f[4].toIntOrNull() ?: 0
                (year == 0 || year == now.get(Calendar.YEAR) % 100) &&
                    month == now.get(Calendar.MONTH) + 1 &&
                    day == now.get(Calendar.DAY_OF_MONTH)
            }
            ScheduleCodec.REPEAT_WEEKLY -> { // weekday mask f[5]
                val mask = f[5].toIntOrNull() ?: 0
                mask and weekBit(now.get(Calendar.DAY_OF_WEEK)) != 0
            }
            else -> true
        }

    /**
     * Maps Calendar's Sunday=1..Saturday=7 onto a Monday-first mask: Monday is bit 1, Sunday is
     * bit 7 and bit 0 is unused. For example, Wednesday (4) gives 1 shl 3 = 8.
     */
    private fun weekBit(dayOfWeek: Int): Int =
        1 shl if (dayOfWeek == Calendar.SUNDAY) 7 else dayOfWeek - 1

    private fun notify(app: Context, song: Int) {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL_ID) == null
        ) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Alarm tone", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val tap = Intent(app, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            .putExtra(EXTRA_ALARM_SONG, song)
        // A fixed request code with FLAG_UPDATE_CURRENT rewrites the extras of the one
        // PendingIntent, so a tap carries the latest song.
        val pending = PendingIntent.getActivity(
            app, NOTIFICATION_ID, tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val label = alarmSongTitle(app, song)
        val notification = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(app, CHANNEL_ID) else Notification.Builder(app)
            )
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Alarm time · $label")
            .setContentText("Tap to let the piano play your wake-up song")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // A posting failure is swallowed; the minute is already stamped, so it is not retried.
        runCatching { nm.notify(NOTIFICATION_ID, notification) }
    }

    /** Notification title taken from the phone's selected track list. */
    private fun alarmSongTitle(app: Context, song: Int): String {
        val source = AlarmToneCodec.sourceNumber(song)
        val kind = if (AlarmToneCodec.isLocal(song)) "LOCAL" else "NET"
        val playlist = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("selectedTracksPHONE", "").orEmpty()
        // Lines are "id<TAB>path". The first line whose id equals the source number gives the
        // path, cut to its last segment after '/' or '\'.
        val title = playlist.lineSequence()
            .mapNotNull { line ->
                val parts = line.split('\t', limit = 2)
                val id = parts[0].toIntOrNull() ?: return@mapNotNull null
                if (id == source) parts.getOrElse(1) { "" } else null
            }
            .firstOrNull()
            ?.trim()
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.let(TrackTitle::display)
            .orEmpty()
        // For example, a local song with source 3 and the line "3\tsongs/intro.mid" yields
        // display("intro.mid") plus " (LOCAL 3)"; with no match, the result is "LOCAL 3".
        return buildString {
            if (title.isNotBlank()) append(title).append(" (").append(kind).append(' ').append(source).append(')')
            else append(kind).append(' ').append(source)
        }
    }
}
