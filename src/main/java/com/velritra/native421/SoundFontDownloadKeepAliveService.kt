/*
 * Foreground service that keeps the process alive and the CPU awake while a sound font downloads;
 * it does no downloading itself. Callers use start with a title: onCreate makes the notification
 * channel, and onStartCommand posts an ongoing indeterminate notification that opens
 * CloudStoreActivity, then takes a partial wake lock once. stop ends the service, and onDestroy
 * releases the lock.
 */
package com.velritra.native421

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

class SoundFontDownloadKeepAliveService : Service() {
    /**
     * Shared across repeated start calls; null means no lock has been taken yet or it has already
     * been released.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from Android O; older versions ignore CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Sound font download",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Downloads piano sound fonts in the background"
                    setShowBadge(false)
                }
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing or blank title falls back to "Piano sound font".
        val title = intent?.getStringExtra(EXTRA_TITLE)
            .orEmpty()
            .ifBlank { "Piano sound font" }
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, CloudStoreActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading $title")
            .setContentText("You can switch to the background; the download continues and supports resuming")
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .build()
        // Android requires startForeground soon after startForegroundService; reusing
        // NOTIFICATION_ID makes later starts replace the notification instead of adding a second
        // one.
        startForeground(NOTIFICATION_ID, notification)
        // Later start calls, such as one with a new title, reuse the existing lock instead of
        // acquiring more.
        if (wakeLock == null) {
            wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:soundfont-download")
                .apply { acquire(2 * 60 * 60 * 1000L) }
        }
        // If the system kills the service it is not recreated; the caller must call start again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The timed lock may already have expired, and releasing a lock that is not held throws,
        // hence the isHeld check.
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        wakeLock = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "velritra_soundfont_download"
        private const val NOTIFICATION_ID = 4207
        private const val EXTRA_TITLE = "title"

        fun start(context: Context, title: String) {
            val intent = Intent(context, SoundFontDownloadKeepAliveService::class.java)
                .putExtra(EXTRA_TITLE, title)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SoundFontDownloadKeepAliveService::class.java))
        }
    }
}
