/*
 * Drives ScheduleActivity, ToolsActivity, MoreSettingsActivity and SettingsActivity under
 * Robolectric. A piano from StandIns is connected only in the tests that call connectPiano().
 * Alarms, the chime and timers are entered through their dialogs, then read back from the piano's
 * alarm, timer and frame buffers, from the strings saved under alarms421 and timers421, and from
 * the screen lists. Each test starts with cleared preferences and the phone player. Teardown
 * disconnects, closes the StandIns and restores the time zone and app locale, so one test's
 * settings do not carry into the next.
 */
package com.velritra.native421

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StandInFiles
import stubs.StandIns

/** Alarms, timers, the chime, time sync, system info, updates and settings, against the stand-in piano and update server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class ToolsAndSettingsTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication
    /**
     * Null until a test starts the StandIns; teardown closes them only if they were set.
     */
    private var standIns: StandIns? = null
    /**
     * Captured when the test instance is created, before downloadUpdate changes the default zone.
     */
    private val savedZone = TimeZone.getDefault()

    @Before
    fun resetState() {
        // Every test begins with only this flag set, under the key as stored.
        app.state.prefs.edit().clear().putBoolean("APP注册完成", true).commit()
        app.state.selectedPhoneTracks.clear()
        // Reset to -1 so that a later value of 0 can only come from the test's own steps.
        app.state.playIndex = -1
        app.state.playerType = "Phone/Pad"
    }

    @After
    fun stop() {
        app.connection.disconnect()
        standIns?.close()
        TimeZone.setDefault(savedZone)
        // An empty locale list makes the app follow the system locale again after the language
        // test.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    /**
     * Throws unless connectPiano() ran and the StandIns include a piano.
     */
    private val piano get() = standIns!!.piano!!

    private fun connectPiano() {
        // connectStandInPiano saves the piano as the default, restarts the app and waits until it
        // is connected.
        standIns = app.connectStandInPiano()
    }

    /**
     * The two extras choose between the alarm list and the timer list, and whether the chime
     * dialog opens at once.
     */
    private fun schedule(alarm: Boolean, chime: Boolean = false) = Robolectric.buildActivity(
        ScheduleActivity::class.java,
        Intent(app, ScheduleActivity::class.java).putExtra("is_alarm", alarm).putExtra("open_chime", chime),
    ).setup().get()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Null when no alert dialog has been shown.
     */
    private fun title() = dialog()?.let { shadowOf(it).title?.toString() }

    private fun <T : View> AlertDialog.all(type: Class<T>): List<T> = window!!.decorView.all(type)

    /**
     * Depth-first walk that lists this view first and then each child's matches in child order, so
     * index 0 is the first match in layout order.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> = (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    /** A dialog button's listener runs from the main looper. */
    private fun AlertDialog.press(which: Int) {
        // The click only queues the listener; idling the looper runs it.
        getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * first throws when no button has exactly this text.
     */
    private fun AlertDialog.button(text: String) = all(Button::class.java).first { it.text.toString() == text }

    /** In the open alarm dialog: sets the time and picks a tone from a source tab of the tone picker (row, or null for none). */
    private fun fillAlarm(hour: Int, minute: Int, tab: String, row: Int?) {
        val alarm = dialog()
        // Both the hour and the minute are set on the dialog's first TimePicker.
        alarm.all(TimePicker::class.java)[0].apply { this.hour = hour; this.minute = minute }
        // The tone button's label starts with "Tone:", and it opens a second dialog, which becomes
        // the latest one.
        alarm.all(Button::class.java).first { it.text.startsWith("Tone:") }.performClick()
        val tones = dialog()
        if (row == null) {
            // The tone picker's neutral button chooses no tone; tab is not used on this path.
            tones.press(AlertDialog.BUTTON_NEUTRAL)
        } else {
            // Switches the picker to the named source tab before picking a row.
            tones.button(tab).performClick()
            val list = tones.all(ListView::class.java)[0]
            // The item listener is called directly with a null view and id 0, so only the row
            // position matters.
            list.onItemClickListener!!.onItemClick(list, null, row, 0L)
        }
    }

    @Test
    fun anAlarmSavedReachesThePianoAsF3AndReadsBack() {
        connectPiano()
        // The test expects row 1 of the TF card tab to be Evening Waltz, so Songs, whose track
        // number is 0, is not offered as a tone.
        app.state.tfNames = listOf("Morning Etude", "Songs", "Evening Waltz")
        app.state.tfTrackNos = intArrayOf(1, 0, 2)
        val activity = schedule(alarm = true)
        activity.findViewById<View>(R.id.add).performClick()
        val alarm = dialog()
        alarm.button("Weekly").performClick()
        alarm.button("Mon").performClick()
        alarm.button("Fri").performClick()
        fillAlarm(7, 30, "TF card", 1)
        assertTrue(alarm.all(Button::class.java).any { it.text == "Tone: Evening Waltz" })
        alarm.press(AlertDialog.BUTTON_POSITIVE)

        // Enabled, weekly, 5 ring minutes; Monday and Friday; TF track 2 keeps its flag on the wire.
        val expected = AlarmSlot(0x94, 140, 0, 1, 1, 0x22, 7, 30, 40, 0x8002)
        // Waits for the F3 frame: byte 0 holds 0x94, and bytes 90 and 91 hold 0x8002 split high
        // byte first, as 0x80 and 0x02.
        awaitTrue { piano.alarms[0] == 0x94.toByte() && piano.alarms[90] == 0x80.toByte() && piano.alarms[91] == 2.toByte() }
        // The fields 0x22, 7, 30 and 40 sit ten bytes apart, at offsets 50, 60, 70 and 80.
        assertEquals(listOf(0x22, 7, 30, 40), listOf(50, 60, 70, 80).map { piano.alarms[it].toInt() })
        awaitTrue { app.state.receiverAlarms.firstOrNull() == expected }
        // The slot is saved as decimal fields in constructor order: 0x94 is 148, 0x22 is 34 and
        // 0x8002 is 32770.
        assertEquals("148,140,0,1,1,34,7,30,40,32770", app.state.prefs.getString("alarms421", ""))
        assertTrue(activity.findViewById<ViewGroup>(R.id.alarm_list).all(TextView::class.java)[0].text.startsWith("07:30  Weekly Mon Fri · Evening Waltz"))
    }

    @Test
    fun theChimeAndATimerReachThePianoAsF9() {
        connectPiano()
        val activity = schedule(alarm = false, chime = true)
        val chime = dialog()
        chime.all(CheckBox::class.java)[0].isChecked = true
        // The two pickers are set to 8 and 20 and the slider to 28. The piano is expected to
        // receive 0x88, 20 and 30 at bytes 80 to 82.
        chime.all(NumberPicker::class.java).let { it[0].value = 8; it[1].value = 20 }
        chime.all(SeekBar::class.java)[0].progress = 28
        chime.press(AlertDialog.BUTTON_POSITIVE)
        awaitTrue { piano.timers[80] == 0x88.toByte() && piano.timers[81] == 20.toByte() && piano.timers[82] == 30.toByte() }

        activity.findViewById<View>(R.id.add).performClick()
        val timer = dialog()
        timer.all(TimePicker::class.java)[0].apply { hour = 6; minute = 45 }
        // The volume field is found by its hint.
        timer.all(EditText::class.java).first { it.hint == "Volume 2–99" }.setText("50")
        timer.press(AlertDialog.BUTTON_POSITIVE)
        // Enabled, daily, play the TF card; the chime stays in the same frame.
        awaitTrue { piano.timers[0] != 0.toByte() }
        // Bytes are masked with 0xff because Kotlin bytes are signed: 0x9a would otherwise read as
        // -102 and 0x88 as -120. The chime values sent earlier are still present at bytes 80 to
        // 82.
        assertEquals(listOf(0x9a, 6, 45, 50, 0x88, 20, 30), listOf(0, 50, 60, 70, 80, 81, 82).map { piano.timers[it].toInt() and 0xff })
        // 0x9a is the 154 saved first, and the hour, minute and volume follow as 6, 45 and 50.
        assertEquals("154,0,1,1,0,6,45,50", app.state.prefs.getString("timers421", ""))
    }

    @Test
    fun aDuePhoneAlarmStartsTheMainScreenWithItsTrackAndOneWithNoToneStaysQuiet() {
        // The watcher reads this application's preferences: the state and the watcher start again with it.
        E4AState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The flag is cleared as well, so the onCreate below starts the watcher again.
        AlarmWatcher::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(AlarmWatcher, false)
        app.onCreate()
        app.state.prefs.edit().putBoolean("APP注册完成", true).commit()
        // Phone track 1 is the single entry, and the phone tab offers it at row 0.
        app.state.selectedPhoneTracks += 1 to "Bach Little Prelude"
        app.state.phoneLibraryPaths = listOf(File(app.filesDir, "prelude.mid").absolutePath)
        // Late in a minute the test first waits 11 seconds, so the minute read next does not end
        // while the alarms are being entered.
        if (Calendar.getInstance().get(Calendar.SECOND) > 50) Thread.sleep(11_000)
        val now = Calendar.getInstance()
        val activity = schedule(alarm = true)

        activity.findViewById<View>(R.id.add).performClick()
        val quiet = dialog()
        fillAlarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "", null)
        quiet.press(AlertDialog.BUTTON_POSITIVE)
        // Lets 16 seconds of looper time pass so the watcher can check the due alarm; an alarm
        // with no tone must start nothing.
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS)
        assertNull(shadowOf(app).peekNextStartedActivity())

        activity.findViewById<View>(R.id.add).performClick()
        val phone = dialog()
        fillAlarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "Phone", 0)
        phone.press(AlertDialog.BUTTON_POSITIVE)
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The launch intent carries localTrack(1), the code for phone track 1.
        assertEquals(AlarmToneCodec.localTrack(1), started.getIntExtra(AlarmWatcher.EXTRA_ALARM_SONG, 0))

        // In the background the platform drops the launch, so the alarm comes as a notification carrying its track.
        app.state.prefs.edit().remove("alarmFiredStamp").commit()
        // A single process entry with IMPORTANCE_CACHED makes the app appear to run in the
        // background.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName,
            android.os.Process.myPid(), null).apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS)
        assertNull(shadowOf(app).peekNextStartedActivity())
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's content intent carries the same track code that the launch would have
        // carried.
        assertEquals(AlarmToneCodec.localTrack(1), shadowOf(note.contentIntent).savedIntent.getIntExtra(AlarmWatcher.EXTRA_ALARM_SONG, 0))

        // The main screen takes the phone track; the phone player (PhoneMidiAudioPlayer) plays it from there.
        Robolectric.buildActivity(MainActivity::class.java, started).setup()
        assertEquals("Phone/Pad", app.state.playerType)
        assertEquals(0, app.state.playIndex)
    }

    @Test
    fun timeSyncSendsF1AndATimeZoneResendsTheTimers() {
        connectPiano()
        val tools = Robolectric.buildActivity(ToolsActivity::class.java).setup().get()
        tools.findViewById<View>(R.id.tool_sync_time).performClick()
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Frames are matched by their command byte at index 3.
        val f1 = { piano.framesReceived.firstOrNull { it[3] == 0xF1.toByte() } }
        awaitTrue { f1() != null }
        // Byte 4 holds the last two digits of the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) % 100, f1()!![4].toInt())
        assertEquals("Time sent", ShadowToast.getTextOfLatestToast())

        tools.findViewById<View>(R.id.tool_timezone).performClick()
        // Choosing item 20 of the time-zone list is saved as 32 under the UTC key.
        shadowOf(dialog()).clickOnItem(20)
        assertEquals(32, app.state.prefs.getInt("UTC", 0))
        // The zone change resends the timers, which shows as a frame with command 0xF9.
        awaitTrue { piano.framesReceived.any { it[3] == 0xF9.toByte() } }
    }

    @Test
    fun thePianoOfflineKeepsTheAlarmAndSaysSo() {
        // No piano is connected in this test.
        val activity = schedule(alarm = true)
        activity.findViewById<View>(R.id.add).performClick()
        val alarm = dialog()
        fillAlarm(6, 0, "", null)
        alarm.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved. The piano is offline"))
        // The alarm is still saved, with no tone and a tone field of 0.
        assertEquals("146,140,0,1,1,0,6,0,40,0", app.state.prefs.getString("alarms421", ""))
        assertTrue(activity.findViewById<ViewGroup>(R.id.alarm_list).all(TextView::class.java)[0].text.contains("No tone"))

        Robolectric.buildActivity(ToolsActivity::class.java).setup().get().findViewById<View>(R.id.tool_sync_time).performClick()
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Time sync without a connection only reports the missing device.
        assertEquals("Device not connected", ShadowToast.getTextOfLatestToast())
    }

    /** Opens System Info (the piano's time zone and alarms), then checks for an update and lets the download finish. */
    private fun downloadUpdate(tamper: Boolean) {
        // Set before connecting; System Info is expected to show the piano host's zone as UTC+8.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        connectPiano()
        // The first key is set false under its name as stored, and the saved alarm is what System
        // Info counts as 1 local.
        app.state.prefs.edit().putBoolean("仅WiFi下载升级包", false)
            .putString("alarms421", "130,140,0,1,1,0,7,30,40,32770").commit()
        val more = Robolectric.buildActivity(MoreSettingsActivity::class.java).setup().get()
        more.findViewById<View>(R.id.more_check_update).performClick()
        awaitTrue { title() == "System Info" }
        val info = shadowOf(dialog()).message.toString()
        assertTrue(info, info.contains("Piano host time zone: UTC+8 China"))
        assertTrue(info, info.contains("1 local"))
        // The neutral button of System Info runs the update check.
        dialog().press(AlertDialog.BUTTON_NEUTRAL)
        awaitTrue { title() == "New VelriTra version available" }
        assertTrue(shadowOf(dialog()).message.contains("New version: V3.15 (217)"))
        // Accepting the offer enqueues the package with the download manager.
        dialog().press(AlertDialog.BUTTON_POSITIVE)

        // Android's download service, played here: it fetches the request's URL from the update stand-in.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Finds the first download id from 0 to 10 that has a request; first throws if nothing was
        // enqueued.
        val id = (0L..10L).first { downloads.getRequest(it) != null }
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(id))
        // Fetches the bytes from the request's own URL, as the download service would.
        val bytes = URL(request.uri.toString()).readBytes()
        // Tampering adds one to the middle byte, for example byte 500 of a 1000-byte file, which
        // the verification must reject.
        if (tamper) bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        // The content resolver returns these bytes for the all_downloads URI with the download id
        // appended.
        shadowOf(app.contentResolver).registerInputStream(ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id), ByteArrayInputStream(bytes))
        // The request is then reported as successful.
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    @Test
    fun anUpdateIsOfferedDownloadedVerifiedAndHandedToTheInstaller() {
        downloadUpdate(tamper = false)
        // A verified package is handed on as ACTION_VIEW with the package-archive MIME type.
        awaitTrue { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }

    @Test
    fun anUpdateFoundAfterTheScreenClosedOpensNoDialog() {
        // Only the StandIns for a pad id are started, and no piano is connected.
        standIns = StandIns.start("PAD000000000001")
        val more = Robolectric.buildActivity(MoreSettingsActivity::class.java).setup()
        more.get().findViewById<View>(R.id.more_check_update).performClick()
        awaitTrue { title() == "System Info" }
        dialog().press(AlertDialog.BUTTON_NEUTRAL)
        // The screen is destroyed while the update check is still running.
        more.pause().stop().destroy()
        // A non-zero check time shows that the check finished after the screen was gone. The
        // latest dialog is still System Info, so no update dialog opened.
        awaitTrue { app.state.prefs.getLong(AppUpdateManager.KEY_CHECKED_AT, 0) > 0 }
        assertEquals("System Info", title())
    }

    @Test
    fun aTamperedUpdateFileIsRefused() {
        downloadUpdate(tamper = true)
        awaitTrue { title() == "Update package verification failed" }
        // Nothing is handed to the installer.
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun aLanguageChoiceChangesTheAppLocale() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Spinner position 3 is expected to save the language tag de.
        settings.findViewById<Spinner>(R.id.language).setSelection(3)
        settings.findViewById<View>(R.id.save).performClick()
        assertEquals("de", app.state.prefs.getString(AppLanguage.PREFERENCE_KEY, ""))
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun anImportedSoundFontBecomesTheOneThePhonePlayerLoads() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.import_soundfont).performClick()
        val picked = File(app.cacheDir, "Stand-in Piano.sf2").apply { writeBytes(StandInFiles.soundFont) }
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val status = settings.findViewById<TextView>(R.id.soundfont_status)
        awaitTrue { status.text == "SoundFont: Stand-in Piano" }
        // The preferred sound font is loaded from a copy under the managed root with the picked
        // file's name, not from the cache file.
        assertEquals(File(SoundFontBank.managedRoot(), "Stand-in Piano.sf2").absolutePath, SoundFontBank.loadPreferredOrNull(app)!!.sourcePath)
    }
}
