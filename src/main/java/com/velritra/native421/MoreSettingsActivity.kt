/*
 * Builds the profile screen's navigation buttons and a System Info dialog that reports app, host,
 * time zone, chime and alarm state. Tapping the info button sends status and alarm queries to the
 * piano first, then waits briefly so that replies can update the shared app state before the text
 * is built. buildSystemInfo reads stored preferences and live state from the application object.
 * The alarm helpers below it parse, filter, compare and format alarm records for that text.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Profile tab: links to the other settings screens and a System Info dialog.
 */
class MoreSettingsActivity : LocalizedActivity() {
    /**
     * Assigned in onCreate before any click listener can run, so every later method can use it.
     */
    private lateinit var app: PianoApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_settings_modern)
        app = application as PianoApplication
        BottomNavigationBinder.bind(this, BottomNavigationBinder.Tab.PROFILE)
        findViewById<Button>(R.id.more_profile).setOnClickListener { startActivity(Intent(this, EditProfileActivity::class.java)) }
        findViewById<Button>(R.id.more_system_settings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<Button>(R.id.more_tools).setOnClickListener { startActivity(Intent(this, ToolsActivity::class.java)) }
        findViewById<Button>(R.id.more_check_update).setOnClickListener { showSystemInfo() }
    }

    /**
     * Sends both queries over the shared connection. If either send reports success, the dialog
     * waits 900 ms; otherwise it opens at once. Any exception from sending counts as no query
     * sent.
     */
    private fun showSystemInfo() {
        val querying = try {
            val status = app.connection.send(GqProtocol.requestStatus)
            val alarms = app.connection.send(GqProtocol.requestAlarm)
            // Both sends have already run before this OR, so a true status result never skips the
            // alarm query.
            status || alarms
        } catch (_: Throwable) { false }
        // Give the piano a moment to answer the status/alarm queries before showing the dialog.
        Handler(Looper.getMainLooper()).postDelayed({ presentSystemInfo() }, if (querying) 900L else 0L)
    }

    /**
     * The callback is posted with a delay, so the activity may be gone by the time it runs.
     * Showing a dialog on a finished activity would fail, so the method returns early in that
     * case.
     */
    private fun presentSystemInfo() {
        if (isFinishing || isDestroyed) return
        // The text is built once so that Copy puts exactly the displayed text on the clipboard.
        val text = buildSystemInfo()
        AlertDialog.Builder(this)
            .setTitle("System Info").setMessage(text).setPositiveButton("Close", null)
            .setNegativeButton("Copy") { _, _ ->
                val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(ClipData.newPlainText("VelriTra System Info", text))
                Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
            }
            .setNeutralButton("Check for updates") { _, _ ->
                AppUpdateManager(this).checkManually()
            }
            .create().show()
    }

    private fun buildSystemInfo(): String {
        val prefs = app.state.prefs
        val mac = PianoHostBinding.hostMac(prefs)
        val networkMode = app.connection.transportMode == OriginalConnection.TransportMode.NETWORK
        // The online check runs only when a MAC is bound. A blank MAC gives "Not bound" below.
        val online = mac.isNotBlank() && app.connection.isHostOnline(mac)
        // Counts are stored per host MAC, so each bound host shows its own totals. A missing key
        // gives 0.
        val tfCount = prefs.getInt("TF文件数$mac", 0)
        val usbCount = prefs.getInt("USB文件数$mac", 0)
        val hostState = when {
            mac.isBlank() -> "Not bound"
            online -> "Online"
            else -> "Offline"
        }
        val appTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        var hostTime = prefs.getString("主机时间", "").orEmpty()
        // A received host time (receiverTimeAt > 0) always takes precedence over the stored
        // string. The placeholder is used only when both are absent.
        if (app.state.receiverTimeAt > 0) {
            hostTime = app.state.receiverTimeText
        } else if (hostTime.isBlank()) {
            hostTime = "Not calibrated (calibrates automatically when connected to the piano)"
        }
        // contains() tells a stored offset of 0 apart from no stored value. Only the second case
        // falls back to the phone's raw offset.
        val tzOffset = if (prefs.contains("UTC")) {
            prefs.getInt("UTC", 0)
        } else {
            // No stored offset: use the phone zone rounded to the nearest quarter hour.
            val phoneUtc = TimeZone.getDefault().rawOffset
            TimeZoneTable.nearestQuarterHour(phoneUtc)
        }
        // Keeps the text after the first space, up to the first '、' or '（'. For example, "UTC+8
        // Beijing、Shanghai" gives "Beijing". A label with no space, or a null label, gives an
        // empty name, and then no city is appended.
        val cityName = TimeZoneTable.labelOf(tzOffset)
            ?.substringAfter(' ', "")?.substringBefore('、')?.substringBefore('（')
            ?.takeIf { it.isNotBlank() }.orEmpty()
        val timezoneText = buildString {
            append("Piano host time zone: ").append(TimeZoneTable.utcText(tzOffset))
            if (cityName.isNotEmpty()) append(' ').append(cityName)
            append(" (follows phone)")
        }
        // Bit 7 of clock_start is the enable flag and the low 7 bits hold the start hour. For
        // example, 0x88 (136) means enabled from 08:00. Out-of-range hours and volumes are
        // clamped, not rejected. The default volume 0x28 is 40.
        val alarmOnByte = prefs.getInt("clock_start", 0)
        val alarmEn = (alarmOnByte and 0x80) != 0
        val alarmHour = (alarmOnByte and 0x7F).coerceIn(0, 23)
        val alarmEnd = prefs.getInt("clock_end", 0).coerceIn(0, 23)
        val alarmVol = prefs.getInt("clock_vol", 0x28).coerceIn(2, 99)
        val alarmText = if (alarmEn) "Hourly chime: %02d:00–%02d:00 · Volume %d (App setting, 188 does not report back)".format(alarmHour, alarmEnd, alarmVol) else "Hourly chime: disabled (App setting)"
        // Stored as one comma-separated record per line. Blank lines and records parseAlarm
        // rejects are dropped, then only active slots are kept.
        val localAlarms = prefs.getString("alarms421", "").orEmpty()
            .lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { record -> parseAlarm(record) }
            .filter { alarm -> isActiveAlarm(alarm) }
            .toList()
        val onDeviceAlarms = app.state.receiverAlarms.filter { alarm -> isActiveAlarm(alarm) }
        val alarmLines = mutableListOf<String>()
        val echoAt = app.state.receiverAlarmsAt
        // A non-positive timestamp means no alarm table has been received. In that case only the
        // local list is shown.
        if (echoAt <= 0L) {
            alarmLines.add("188 alarms: " + localAlarms.size + " local (firmware does not read back the alarm table)")
            localAlarms.forEachIndexed { index, alarm ->
                alarmLines.add("  " + (index + 1) + ". " + alarmLine(alarm))
            }
        } else {
            // A match needs equal counts and equal sorted signature lists. List order is ignored,
            // but duplicate alarms still count because lists are compared, not sets.
            val matches = localAlarms.size == onDeviceAlarms.size &&
                localAlarms.map { alarm -> alarmSignature(alarm) }.sorted() ==
                onDeviceAlarms.map { alarm -> alarmSignature(alarm) }.sorted()
            alarmLines.add(
                "188 alarms: " + onDeviceAlarms.size + " on device (" +
                    localAlarms.size + " local · " + (if (matches) "Match" else "Mismatch") + ")",
            )
            onDeviceAlarms.forEachIndexed { index, alarm ->
                alarmLines.add("  " + (index + 1) + ". " + alarmLine(alarm))
            }
        }
        val systemLines = alarmLines.toList()

        val builder = StringBuilder()
        builder.append("App version: V3.14 (216)").append('\n')
        builder.append(AppUpdateManager.describeCheck(prefs)).append('\n')
        builder.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")").append('\n').append('\n')
        builder.append("Piano host time: ").append(hostTime).append('\n')
        builder.append("Phone app time: ").append(appTime).append('\n')
        builder.append(timezoneText).append('\n')
        builder.append(alarmText).append('\n').append('\n')
        for (line in systemLines) builder.append(line).append('\n')
        builder.append('\n')
        val appId = app.social.appId
        builder.append("Piano host account: ").append(if (appId.isBlank()) "Not logged in" else appId).append('\n')
        builder.append("Connection channel: ").append(if (networkMode) "Network" else "Bluetooth").append('\n')
        builder.append("Piano network module: ").append(if (mac.isBlank()) "—" else mac).append(" (").append(hostState).append(")").append('\n')
        builder.append("TF tracks: ").append(tfCount).append('\n')
        builder.append("USB tracks: ").append(usbCount)
        return builder.toString()
    }

    /**
     * Needs at least 10 fields, and fields beyond the tenth are ignored. Only the mode is
     * required to be numeric; any other unparseable field falls back to its default.
     */
    private fun parseAlarm(record: String): AlarmSlot? {
        val v = record.split(',')
        if (v.size < 10) return null
        return AlarmSlot(
            v[0].toIntOrNull() ?: return null,
            v[1].toIntOrNull() ?: 140,
            v[2].toIntOrNull() ?: 0,
            v[3].toIntOrNull() ?: 1,
            v[4].toIntOrNull() ?: 1,
            v[5].toIntOrNull() ?: 0,
            v[6].toIntOrNull() ?: 0,
            v[7].toIntOrNull() ?: 0,
            v[8].toIntOrNull() ?: 40,
            v[9].toIntOrNull() ?: 0,
        )
    }

    /**
     * Active means bit 0 of week is clear and at least one of the low three mode bits is set. For
     * example, mode 0x84 passes, while mode 0x80 does not.
     */
    private fun isActiveAlarm(alarm: AlarmSlot): Boolean =
        (alarm.week and 0x01) == 0 && (alarm.mode and 0x07) != 0

    /**
     * Leaves out index, month, day, volume and flag, so alarms that differ only in those fields
     * still count as a match. The song goes through wireNumber before comparison.
     */
    private fun alarmSignature(alarm: AlarmSlot): String =
        "${alarm.mode},${alarm.hour},${alarm.minute},${alarm.week},${AlarmToneCodec.wireNumber(alarm.songNumber)}"

    private fun alarmLine(alarm: AlarmSlot): String {
        val time = alarm.hour.toString().padStart(2, '0') + ":" + alarm.minute.toString().padStart(2, '0')
        // The low three mode bits choose the repeat text: 4 is weekly, 2 is daily, 1 is a
        // month/day date, and any other value is once.
        val repeat = when (alarm.mode and 0x07) {
            // Week bits start at bit 1 for Monday.
            ScheduleCodec.REPEAT_WEEKLY -> buildList {
                // For example, week = 6 sets bits 1 and 2, which gives "Weekly on Mon, Tue". A
                // week with no day bits gives plain "Weekly".
                WEEK_SHORT.forEachIndexed { index, day ->
                    if ((alarm.week and (1 shl (index + 1))) != 0) add(day)
                }
            }.joinToString(", ").let { if (it.isEmpty()) "Weekly" else "Weekly on $it" }
            ScheduleCodec.REPEAT_DAILY -> "Daily"
            ScheduleCodec.REPEAT_ONCE -> "on " + alarm.month + "/" + alarm.day
            else -> "Once"
        }
        // The same bit 7 that isActiveAlarm ignores decides the On/Off label.
        val state = if ((alarm.mode and 0x80) != 0) "On" else "Off"
        // Volume is shown only for 1–99. A value of 0 or anything outside that range is left out.
        val volume = if (alarm.volume in 1..99) " · Volume " + alarm.volume else ""
        return "$time $repeat · ${alarmSongText(alarm.songNumber)} · $state$volume"
    }

    /**
     * The first matching check wins. Any nonzero number that none of the codec checks claim is
     * shown as USB with its raw value.
     */
    private fun alarmSongText(songNumber: Int): String =
        when {
            songNumber == AlarmToneCodec.NO_SONG -> "No tone"
            AlarmToneCodec.isTf(songNumber) -> "TF ${AlarmToneCodec.sourceNumber(songNumber)}"
            AlarmToneCodec.isLocal(songNumber) -> "LOCAL ${AlarmToneCodec.sourceNumber(songNumber)}"
            AlarmToneCodec.isNet(songNumber) -> "NET ${AlarmToneCodec.sourceNumber(songNumber)}"
            else -> "USB " + songNumber
        }

    companion object {
        /**
         * Index 0 (Mon) maps to week bit 1, so the array order must stay Monday-first for
         * alarmLine.
         */
        private val WEEK_SHORT = arrayOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    }

}
