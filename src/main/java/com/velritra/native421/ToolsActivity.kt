/*
 * Hosts a tools screen whose buttons either open ScheduleActivity in alarm, schedule-play or chime
 * mode, or talk to the device through the application's shared connection and state. Time sync
 * shows phone time against the last known host time, sends a date-time frame on confirm and stores
 * the sent stamp only when the send succeeds. Picking a time zone saves a quarter-hour offset
 * under the "UTC" preference, then resends the stored timer schedule so the device gets the new
 * offset.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ToolsActivity : LocalizedActivity() {
    /**
     * Both come from PianoApplication in onCreate, so the dialogs below share the app-wide
     * connection and preferences.
     */
    private lateinit var connection: OriginalConnection
    private lateinit var state: E4AState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tools_modern)
        val app = application as PianoApplication
        connection = app.connection
        state = app.state
        findViewById<Button>(R.id.tool_alarm).setOnClickListener {
            startActivity(Intent(this, ScheduleActivity::class.java).putExtra("is_alarm", true))
        }
        findViewById<Button>(R.id.tool_schedule_play).setOnClickListener {
            startActivity(Intent(this, ScheduleActivity::class.java).putExtra("is_alarm", false))
        }
        findViewById<Button>(R.id.tool_chime).setOnClickListener {
            startActivity(
                Intent(this, ScheduleActivity::class.java)
                    .putExtra("is_alarm", false)
                    .putExtra("open_chime", true),
            )
        }
        findViewById<Button>(R.id.tool_sync_time).setOnClickListener { confirmSyncTime() }
        findViewById<Button>(R.id.tool_timezone).setOnClickListener { chooseTimeZone() }
    }

    private fun confirmSyncTime() {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val deviceStamp = formatter.format(Calendar.getInstance().time)
        // Falls back from the live receiver time to the stamp saved by the last successful sync,
        // then to a placeholder, so the dialog never shows a blank host time.
        val hostTime = state.receiverTimeText.ifBlank { state.prefs.getString(HOST_TIME_KEY, "") ?: "" }
            .ifBlank { "Unknown (not synced yet)" }
        AlertDialog.Builder(this)
            .setTitle("Sync system time")
            .setMessage("Phone time: $deviceStamp\nHost time: $hostTime")
            .setPositiveButton("Confirm sync") { _, _ ->
                val now = Calendar.getInstance()
                // A fresh Calendar is taken at confirm time, so the sent time is not stale by
                // however long the dialog stayed open; that same instant is what gets saved.
                val ok = connection.send(GqProtocol.dateTime(now))
                if (ok) {
                    state.prefs.edit()
                        .putString(HOST_TIME_KEY, formatter.format(now.time))
                        .apply()
                    toast("Time sent")
                } else {
                    toast("Device not connected")
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun chooseTimeZone() {
        val prefs: SharedPreferences = state.prefs
        // With no saved choice, the default zone's raw offset, which ignores daylight saving, goes
        // through nearestQuarterHour so the dialog can preselect a table entry.
        val current = prefs.getInt("UTC", TimeZoneTable.nearestQuarterHour(TimeZone.getDefault().rawOffset))
        AlertDialog.Builder(this)
            .setTitle("Select time zone")
            .setSingleChoiceItems(TimeZoneTable.labels, TimeZoneTable.indexOf(current)) { dialog, which ->
                prefs.edit().putInt("UTC", TimeZoneTable.quarterHours[which]).apply()
                dialog.dismiss()
                // The offset is written first because resendTimers reads it back from prefs; a
                // failed send still keeps the saved choice.
                val ok = resendTimers()
                toast(if (ok) "Time zone set to ${TimeZoneTable.labels[which]}" else "Time zone saved. Device not connected; it will take effect automatically once connected.")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun resendTimers(): Boolean {
        val prefs = state.prefs
        val encoded = prefs.getString("timers421", "").orEmpty()
        // Timers are stored one per line as comma-separated integers; lines with fewer than eight
        // fields are dropped and unparsable fields take fixed defaults, so "1,2,x,4,5,6,7,8" keeps
        // its slot with the third field set to 1.
        val slots = encoded.lineSequence().filter { it.isNotBlank() }.mapNotNull { line ->
            val p = line.split(',')
            if (p.size < 8) null else TimerSlot(p[0].toIntOrNull() ?: 0x9a, p[1].toIntOrNull() ?: 0, p[2].toIntOrNull() ?: 1, p[3].toIntOrNull() ?: 1, p[4].toIntOrNull() ?: 0, p[5].toIntOrNull() ?: 0, p[6].toIntOrNull() ?: 0, p[7].toIntOrNull() ?: 0x28)
        }.toList()
        // Returns the send result, which callers use to tell the user whether the device was
        // reachable.
        return connection.send(
            ScheduleCodec.timers(
                slots,
                prefs.getInt("clock_start", 0),
                prefs.getInt("clock_end", 0),
                prefs.getInt("clock_vol", 0x28),
                prefs.getInt("UTC", TimeZoneTable.nearestQuarterHour(TimeZone.getDefault().rawOffset)),
            ),
        )
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        /**
         * Written after a successful sync and read back as the host-time fallback.
         */
        const val HOST_TIME_KEY = "主机时间"
    }
}
