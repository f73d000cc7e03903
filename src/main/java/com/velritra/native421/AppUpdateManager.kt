/*
 * Checks a remote JSON version manifest for a newer app build, stores the outcome in the app's
 * shared preferences, and offers to download and install the update. A check runs `loadVersion` on
 * a background thread, then returns to the UI thread. There it records the result through
 * `storeCheck` and shows either an update prompt or a result dialog. Accepting the prompt queues
 * the APK with `DownloadManager`. A main-looper `Handler` then polls the download until it
 * succeeds, fails or runs out of attempts, and the SHA-256 is checked before the installer opens.
 * The companion's `describeCheck` reads the stored summary back as a status line, and `close`
 * cancels pending polls.
 */
package com.velritra.native421

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The activity's application must be a `PianoApplication`, since each preference lookup casts to
 * it. No dialog is shown once the activity is finishing or destroyed.
 */
class AppUpdateManager(private val activity: Activity) {
    /**
     * Manifest fields parsed by `loadVersion`. Both hash fields hold uppercase hex, or an empty
     * string when the manifest omits them.
     */
    private data class UpdateVersion(
        val name: String,
        val build: Long,
        val url: String,
        val sha256: String,
        val size: Long,
        val notes: String,
        val mandatory: Boolean,
        val bundledSha256: String = ""
    )

    /**
     * Bound to the main looper, so download polls run on the UI thread, can show dialogs, and are
     * all cancelled by `close`.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Id of the most recently queued download, or -1 before any has been queued.
     */
    private var downloadId = -1L
    /**
     * True from the start of a check until its result is handled on the UI thread, so overlapping
     * checks are refused.
     */
    private var checking = false

    /**
     * Runs only when automatic updates are enabled (the default is on) and at least
     * `CHECK_INTERVAL_MS` has passed. For example, a last check at 10:00 and a call at 14:00 gives
     * 4 h, which is under 6 h, so nothing happens.
     */
    fun checkAutomatically() {
        val prefs = (activity.application as PianoApplication).state.prefs
        if (!prefs.getBoolean(PREFERENCE_KEY, true)) return
        val now = System.currentTimeMillis()
        val last = prefs.getLong(LAST_CHECK_KEY, 0)
        if (now - last < CHECK_INTERVAL_MS) return
        check(manual = false)
    }

    fun checkManually() = check(manual = true)

    /**
     * Only a manual caller is told when a check is already running. An automatic call that
     * overlaps one returns silently.
     */
    private fun check(manual: Boolean) {
        if (checking) {
            if (manual) showMessage("Update check", "A check is already running, please wait…")
            return
        }
        checking = true
        // The network read must stay off the main thread. The UI work below is sent back with
        // `runOnUiThread`.
        thread(name = "VelriTra-Update-Check") {
            val result = runCatching { loadVersion() }
            activity.runOnUiThread {
                checking = false
                val prefs = (activity.application as PianoApplication).state.prefs
                val checkedAt = System.currentTimeMillis()
                // The time of the last attempt is saved even on failure, so a failed automatic
                // check also waits the full interval before the next try.
                prefs.edit().putLong(LAST_CHECK_KEY, checkedAt).apply()
                result.onFailure { error ->
                    val message = (error.message ?: "network error").take(80)
                    storeCheck(prefs, checkedAt, "", 0, 0, false, message)
                    if (manual) {
                        showCheckResult(
                            installedVersion = "3.14",
                            installedBuild = 216L,
                            latestVersion = "",
                            latestBuild = 0,
                            checkedAt = checkedAt,
                            updateAvailable = false,
                            error = message
                        )
                    }
                }
                // `installedApkSha` returns null when the APK cannot be read. The null-aware
                // `equals` then yields false, so the decision falls to `AppUpdatePolicy`.
                result.onSuccess { version ->
                    val installedSha = installedApkSha()
                    // If the installed APK is the published bundle, compare build numbers; otherwise let the policy decide.
                    val hasUpdate = if (version.bundledSha256.isNotBlank() &&
                        installedSha.equals(version.bundledSha256, ignoreCase = true)
                    ) {
                        // For example, a manifest build of 2026120100 against `BUILD_ID`
                        // 2026112806 counts as an update.
                        version.build > BUILD_ID
                    } else {
                        AppUpdatePolicy.updateAvailable(installedSha, version.sha256, version.build, BUILD_ID)
                    }
                    // The stored summary is what `describeCheck` later reports. An empty error
                    // string marks the check as successful.
                    storeCheck(prefs, checkedAt, version.name, version.build, version.size, hasUpdate, "")
                    // An available update always prompts, even for automatic checks. Automatic
                    // checks that find nothing stay silent.
                    if (hasUpdate) {
                        promptUpdate(
                            version,
                            installedVersion = "3.14",
                            installedBuild = 216L
                        )
                    } else if (manual) {
                        showCheckResult(
                            installedVersion = "3.14",
                            installedBuild = 216L,
                            latestVersion = version.name,
                            latestBuild = version.build,
                            checkedAt = checkedAt,
                            updateAvailable = false,
                            error = ""
                        )
                    }
                }
            }
        }
    }

    /**
     * All six values go into one edit, so `describeCheck` never sees fields from two different
     * checks.
     */
    private fun storeCheck(
        prefs: android.content.SharedPreferences,
        checkedAt: Long,
        latestVersion: String,
        latestBuild: Long,
        latestSize: Long,
        updateAvailable: Boolean,
        error: String
    ) {
        prefs.edit()
            .putLong(KEY_CHECKED_AT, checkedAt)
            .putString(KEY_LATEST_NAME, latestVersion)
            .putLong(KEY_LATEST_CODE, latestBuild)
            .putLong(KEY_LATEST_SIZE, latestSize)
            .putBoolean(KEY_CHECK_AVAILABLE, updateAvailable)
            .putString(KEY_CHECK_ERROR, error)
            .apply()
    }

    /**
     * Builds a three-part message: the installed and latest versions, the check time, and a
     * closing verdict. A non-blank error replaces both the latest version line and the verdict.
     */
    private fun showCheckResult(
        installedVersion: String,
        installedBuild: Long,
        latestVersion: String,
        latestBuild: Long,
        checkedAt: Long,
        updateAvailable: Boolean,
        error: String
    ) {
        val body = buildString {
            appendLine("Installed version: V$installedVersion ($installedBuild)")
            if (error.isNotBlank()) {
                appendLine("Latest version: could not be read")
            } else {
                appendLine("Latest version: V$latestVersion ($latestBuild)")
            }
            appendLine("Checked: ${formatCheckTime(checkedAt)}")
            appendLine()
            if (error.isNotBlank()) {
                append("Check failed: $error")
                append("\nPlease check the network and try again.")
            } else if (updateAvailable) {
                append("A newer version is available.")
            } else {
                append("You already have the newest version. No update is needed.")
            }
        }
        if (!activity.isFinishing && !activity.isDestroyed) {
            AlertDialog.Builder(activity)
                .setTitle("Update check")
                .setMessage(body)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Any non-2xx status throws, and the exception reaches the failure branch in `check`. A
     * missing "url" key also throws, through `getString`. Every other field falls back to a
     * default.
     */
    private fun loadVersion(): UpdateVersion {
        val connection = URL(VERSION_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("User-Agent", "VelriTra-Android/1.02")
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("HTTP ${connection.responseCode}").also { connection.disconnect() }
        }
        // `use` closes the reader even if reading fails partway through.
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        return UpdateVersion(
            name = json.optString("versionName", "1.15"),
            build = json.optLong("build", 0),
            url = json.getString("url"),
            sha256 = json.optString("sha256").uppercase(java.util.Locale.ROOT),
            size = json.optLong("size", 0),
            notes = json.optString("notes").ifBlank { "Includes stability and feature updates." },
            mandatory = json.optBoolean("mandatory", false),
            bundledSha256 = json.optString("bundledSha256").uppercase(java.util.Locale.ROOT)
        )
    }

    /**
     * Hashes the installed APK at `sourceDir` in 256 KiB chunks. The uppercase hex output matches
     * the uppercased manifest hashes. Any exception yields null.
     */
    private fun installedApkSha(): String? = runCatching {
        val info = activity.packageManager.getApplicationInfo(activity.packageName, 0)
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        java.io.FileInputStream(java.io.File(info.sourceDir)).use { stream ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = stream.read(buffer)
                // `read` returns -1 at end of stream, which ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest().joinToString("") { "%02X".format(it) }
    }.getOrNull()

    /**
     * A mandatory update gets no "Later" button and cannot be dismissed with back or an outside
     * tap.
     */
    private fun promptUpdate(version: UpdateVersion, installedVersion: String = "3.14", installedBuild: Long = 216L) {
        if (activity.isFinishing || activity.isDestroyed) return
        // For example, a size of 5,242,880 bytes gives " · 5.0 MB". A size of zero or less appends
        // nothing.
        val sizeText = sizeText(version.size).let { if (it.isBlank()) "" else " · $it" }
        val builder = AlertDialog.Builder(activity)
            .setTitle("New VelriTra version available")
            .setMessage(
                "Installed version: V$installedVersion ($installedBuild)\n" +
                "New version: V${version.name} (${version.build})$sizeText\n\n" +
                "What's new:\n${version.notes}\n\n" +
                "After the download completes, the system installer will open automatically."
            )
            .setPositiveButton("Download update") { _, _ -> download(version) }
        if (!version.mandatory) builder.setNegativeButton("Later", null)
        builder.setCancelable(!version.mandatory).show()
    }

    /**
     * The Wi-Fi-only preference defaults to on. When it is on and `NetworkTypePolicy.isWifi`
     * reports false, nothing is queued.
     */
    private fun download(version: UpdateVersion) {
        val prefs = (activity.application as PianoApplication).state.prefs
        if (prefs.getBoolean(WIFI_ONLY_KEY, true) && !NetworkTypePolicy.isWifi(activity)) {
            showMessage("Waiting for Wi-Fi", "Updates are set to download only over Wi-Fi.")
            return
        }
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The APK goes to the app's external files directory, named for example
        // "VelriTra-3.15-220.apk" for name 3.15 and build 220. Metered networks are allowed only
        // when Wi-Fi-only is off.
        val request = DownloadManager.Request(Uri.parse(version.url))
            .setTitle("VelriTra ${version.name}")
            .setDescription("Downloading app update")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                activity,
                android.os.Environment.DIRECTORY_DOWNLOADS,
                "VelriTra-${version.name}-${version.build}.apk"
            )
            .setAllowedOverMetered(!prefs.getBoolean(WIFI_ONLY_KEY, true))
            .setAllowedOverRoaming(false)
        downloadId = manager.enqueue(request)
        showMessage("Downloading", "The installer will open once the download completes.")
        watchDownload(manager, downloadId, version)
    }

    /**
     * Polls first after 500 ms, then once a second. `done` is true on success, false while pending
     * or when the row is missing, and null on failure, which stops polling.
     */
    private fun watchDownload(manager: DownloadManager, id: Long, version: UpdateVersion) {
        handler.postDelayed(object : Runnable {
            var attempts = 0
            override fun run() {
                val done = manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                    if (!cursor.moveToFirst()) return@use false
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> true
                        DownloadManager.STATUS_FAILED -> {
                            showMessage("Update download failed", "Please try again later.")
                            return@use null
                        }
                        else -> false
                    }
                }
                if (done == null) return
                if (done) {
                    // Polling also stops silently if `DownloadManager` gives no URI for a finished
                    // download.
                    val uri = manager.getUriForDownloadedFile(id) ?: return
                    if (version.sha256.isNotBlank()) {
                        val actual = runCatching {
                            val digest = java.security.MessageDigest.getInstance("SHA-256")
                            activity.contentResolver.openInputStream(uri)!!.use { stream ->
                                val buffer = ByteArray(256 * 1024)
                                while (true) {
                                    val read = stream.read(buffer)
                                    if (read <= 0) break
                                    digest.update(buffer, 0, read)
                                }
                            }
                            digest.digest().joinToString("") { "%02X".format(it) }
                        }.getOrNull()
                        // A read error gives null, which never equals the expected hash. The
                        // download is then removed, so a retry starts fresh.
                        if (actual != version.sha256) {
                            manager.remove(id)
                            showMessage(
                                "Update package verification failed",
                                "The downloaded file is incomplete or corrupted. Please download it again."
                            )
                            return
                        }
                    }
                    val install = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // `NEW_TASK` and a read grant let the system installer open the content
                        // URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity.startActivity(install)
                } else if (attempts++ < 600) {
                    handler.postDelayed(this, 1_000L)
                }
            }
        }, 500L)
    }

    /**
     * Clears every pending callback on the handler, including an in-progress download watch. The
     * download itself keeps running.
     */
    fun close() = handler.removeCallbacksAndMessages(null)

    /**
     * The activity state check avoids showing a dialog on an activity that is going away.
     */
    private fun showMessage(title: String, message: String) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show()
        }
    }

    /**
     * These preference keys are public so that other code can read the stored check summary.
     */
    companion object {
        const val BUILD_ID = 2026112806L
        const val KEY_CHECKED_AT = "更新检查时间"
        const val KEY_LATEST_NAME = "更新最新版本名"
        const val KEY_LATEST_CODE = "更新最新版本号"
        const val KEY_LATEST_SIZE = "更新最新包大小"
        const val KEY_CHECK_AVAILABLE = "更新有新版本"
        const val KEY_CHECK_ERROR = "更新检查错误"

        /**
         * Returns "not checked yet" when no check time is stored. A stored error takes precedence
         * over version details, and a blank version name shows as "—".
         */
        fun describeCheck(prefs: android.content.SharedPreferences): String {
            val checkedAt = prefs.getLong(KEY_CHECKED_AT, 0)
            if (checkedAt <= 0) {
                return "Update check: not checked yet"
            }
            val time = formatCheckTime(checkedAt)
            val error = prefs.getString(KEY_CHECK_ERROR, "").orEmpty()
            if (error.isNotBlank()) return "Update check: failed on $time ($error)"
            val latest = prefs.getString(KEY_LATEST_NAME, "").orEmpty().ifBlank { "—" }
            val latestBuild = prefs.getLong(KEY_LATEST_CODE, 0)
            val available = prefs.getBoolean(KEY_CHECK_AVAILABLE, false)
            return if (available) {
                "Update check: V$latest ($latestBuild) available · checked $time"
            } else {
                "Update check: V$latest ($latestBuild) is the latest · checked $time"
            }
        }

        /**
         * A new formatter is made on each call, using the device's default locale and time zone.
         */
        fun formatCheckTime(at: Long): String = java.text.SimpleDateFormat(
            "yyyy-MM-dd HH:mm",
            java.util.Locale.getDefault()
        ).format(java.util.Date(at))

        /**
         * Converts bytes to binary megabytes with one decimal. For example, 1,572,864 bytes gives
         * "1.5 MB".
         */
        fun sizeText(bytes: Long): String = if (bytes <= 0) "" else "%.1f MB".format(bytes / 1_048_576.0)
        private const val PREFERENCE_KEY = "自动升级"
        private const val LAST_CHECK_KEY = "上次升级检查"
        private const val WIFI_ONLY_KEY = "仅WiFi下载升级包"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
         */
        private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
        private const val VERSION_URL = "https://updates.example/download/app/version.json"
    }
}
