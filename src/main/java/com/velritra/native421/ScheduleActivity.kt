/*
 * Alarms, timers and the hourly chime, kept in preferences and sent to the piano. The dialog and
 * list listeners (SlotDialogClickListener, EntryClickListener, OptionClickListener) forward to the
 * companion's handlers.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import java.util.TimeZone
import kotlin.jvm.internal.Ref

/**
 * Builds the alarm or timer screen from comma-separated preference lines, shows one text row per
 * slot, and opens an edit dialog for a tapped row or a new one. Each dialog edits a copy of the
 * slot, so Cancel leaves the list untouched. Save replaces or appends the copy, recomputes its
 * mode byte through ScheduleCodec, writes the whole list back to preferences, sends it, and then
 * re-renders. The hourly chime lives in its own preference keys and reaches the piano only with
 * the timer frame. The tone picker shares its current source and tone list between the tab
 * listener and the search watcher through Ref holders.
 */
class ScheduleActivity : LocalizedActivity() {
    private lateinit var state: E4AState
    private lateinit var connection: OriginalConnection
    private lateinit var list: LinearLayout
    /** Alarms (is_alarm) or timers: the two lists of the screen, as stored in alarms421 and timers421. */
    private var isAlarm = true
    /**
     * Row positions in render match indices here, and the edit dialogs use that index to replace
     * or delete a slot.
     */
    private val alarms = ArrayList<AlarmSlot>()
    private val timers = ArrayList<TimerSlot>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_modern)
        val app = application as PianoApplication
        state = app.state
        connection = app.connection
        // A missing extra opens the alarm list.
        isAlarm = intent.getBooleanExtra("is_alarm", true)
        list = findViewById(R.id.alarm_list)
        findViewById<TextView>(R.id.title).text = if (isAlarm) "Alarms" else "Scheduled play"
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        // Index -1 makes the editor build a new slot and append it on Save.
        findViewById<View>(R.id.add).setOnClickListener {
            // The piano keeps ten slots of each kind.
            if ((if (isAlarm) alarms.size else timers.size) >= 10) toast("All 10 slots are in use")
            else if (isAlarm) editAlarm(-1) else editTimer(-1)
        }
        findViewById<View>(R.id.clock_chime).apply {
            // The chime belongs with the timers, so the alarm screen hides its button.
            visibility = if (isAlarm) View.GONE else View.VISIBLE
            setOnClickListener { editChime() }
        }
        val prefs = state.prefs
        // A line with fewer than 10 fields is skipped. Other fields that fail to parse take the
        // listed defaults, but an unparsable first field drops the whole line through
        // return@mapNotNullTo null.
        prefs.getString("alarms421", "").orEmpty().lines().filter(ScheduleActivityFirstLoadFilter).mapNotNullTo(alarms) { line ->
            val v = line.split(',').map { it.trim().toIntOrNull() }
            if (v.size < 10) null else AlarmSlot(v[0] ?: return@mapNotNullTo null, v[1] ?: 140, v[2] ?: 0, v[3] ?: 1, v[4] ?: 1, v[5] ?: 0, v[6] ?: 0, v[7] ?: 0, v[8] ?: 40, v[9] ?: 0)
        }
        // A line needs at least 8 fields, and every field has a default, so a line that is long
        // enough is never dropped.
        prefs.getString("timers421", "").orEmpty().lines().filter(ScheduleActivitySecondLoadFilter).mapNotNullTo(timers) { line ->
            val v = line.split(',').map { it.trim().toIntOrNull() }
            if (v.size < 8) null else TimerSlot(v[0] ?: 0x9a, v[1] ?: 0, v[2] ?: 1, v[3] ?: 1, v[4] ?: 0, v[5] ?: 0, v[6] ?: 0, v[7] ?: 0x28)
        }
        render()
        // Runs after render so the chime dialog opens over a filled list.
        if (intent.getBooleanExtra("open_chime", false)) editChime()
    }

    /** One row per slot; a tap edits it. */
    private fun render() {
        // Rebuilt from scratch on every save, so each row's captured index stays in step with the
        // list.
        list.removeAllViews()
        val rows = if (isAlarm) alarms.map { alarmText(it) } else timers.map { timerText(it) }
        // The placeholder row gets no click listener.
        if (rows.isEmpty()) list.addView(row(if (isAlarm) "No alarms yet" else "No scheduled play yet"))
        rows.forEachIndexed { index, text ->
            list.addView(row(text).apply { setOnClickListener { if (isAlarm) editAlarm(index) else editTimer(index) } })
        }
    }

    private fun row(text: String) = TextView(this).apply {
        this.text = text
        textSize = 16f
        setTextColor(getColor(R.color.modern_text))
        setPadding(24, 24, 24, 24)
    }

    private fun clock(hour: Int, minute: Int) = "%02d:%02d".format(hour, minute)

    /**
     * The low three bits of mode pick the repeat. Weekday i uses mask bit i+1, so bit 0 is unused:
     * week 0x06 sets bits 1 and 2 and reads "Weekly Mon Tue".
     */
    private fun repeatText(mode: Int, week: Int, month: Int, day: Int) = when (mode and 0x07) {
        ScheduleCodec.REPEAT_WEEKLY -> "Weekly " + WEEK.filterIndexed { i, _ -> week and (1 shl (i + 1)) != 0 }.joinToString(" ", transform = ScheduleActivityAlarmRepeatText)
        ScheduleCodec.REPEAT_DAILY -> "Daily"
        else -> "Once $month/$day"
    }

    /**
     * Bit 0x80 of mode is the enable flag.
     */
    private fun onOff(mode: Int) = if (mode and 0x80 != 0) "On" else "Off"

    private fun alarmText(a: AlarmSlot) =
        "${clock(a.hour, a.minute)}  ${repeatText(a.mode, a.week, a.month, a.day)} · ${toneText(a.songNumber)} · Volume ${a.volume} · ${onOff(a.mode)}"

    /**
     * The action bits (mode and 0x18) not in TIMER_ACTIONS give -1, which is coerced to 0, so they
     * show as the first action.
     */
    private fun timerText(t: TimerSlot) = "${clock(t.hour, t.minute)}  ${repeatText(t.mode, t.week, t.month, t.day)} · " +
        ACTIONS[TIMER_ACTIONS.indexOf(t.mode and 0x18).coerceAtLeast(0)] + " · Volume ${t.volume} · ${onOff(t.mode)}"

    /** A tone's title from the piano's and the phone's tables, else its source and number. */
    private fun toneText(song: Int): String {
        if (song == AlarmToneCodec.NO_SONG) return "No tone"
        // The checks run in order: TF, LOCAL and NET, and any other code counts as USB.
        val kind = when {
            AlarmToneCodec.isTf(song) -> "TF"
            AlarmToneCodec.isLocal(song) -> "LOCAL"
            AlarmToneCodec.isNet(song) -> "NET"
            else -> "USB"
        }
        // A song missing from its source's current table, such as a TF file no longer synced,
        // falls back to its source and number.
        val title = toneEntries(kind).firstOrNull { it.first == song }?.second
        return title ?: "$kind ${AlarmToneCodec.sourceNumber(song)}"
    }

    /**
     * The tones of a source as (encoded song, title): the synced TF files, the USB files by position,
     * and the phone selection, whose network-cached files count as NET and the others as LOCAL.
     */
    internal fun toneEntries(source: String): List<Pair<Int, String>> = when (source) {
        "TF" -> state.tfNames.indices.filter { state.tfTrackNos.getOrElse(it) { 0 } > 0 }
            .map { AlarmToneCodec.tfTrack(state.tfTrackNos[it]) to state.tfNames[it] }
        "USB" -> state.usbNames.mapIndexed { i, name -> AlarmToneCodec.usbPosition(i) to name }
        else -> state.selectedPhoneTracks.filter { (id, _) ->
            NetworkTrackCache.isCachedPath(this, state.phoneLibraryPaths.getOrNull(id - 1)) == (source == "NET")
        }.map { (id, title) -> (if (source == "NET") AlarmToneCodec.netTrack(id) else AlarmToneCodec.localTrack(id)) to title }
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        views.forEach { addView(it) }
    }

    /** Once, daily and, for alarms, weekly; each button's id is its repeat value. */
    private fun repeatGroup(repeat: Int, weekly: Boolean) = RadioGroup(this).apply {
        orientation = RadioGroup.HORIZONTAL
        listOf(ScheduleCodec.REPEAT_ONCE to "Once", ScheduleCodec.REPEAT_DAILY to "Daily", ScheduleCodec.REPEAT_WEEKLY to "Weekly")
            .filter { weekly || it.first != ScheduleCodec.REPEAT_WEEKLY }
            .forEach { (value, label) -> addView(RadioButton(context).apply { id = value; text = label }) }
        // Any repeat other than once or weekly selects daily; for example a stored value of 5
        // checks Daily.
        check(if (repeat in listOf(ScheduleCodec.REPEAT_ONCE, ScheduleCodec.REPEAT_WEEKLY)) repeat else ScheduleCodec.REPEAT_DAILY)
    }

    private fun datePicker(year: Int, month: Int, day: Int) = DatePicker(this).apply {
        // The year is stored as two digits and 0 leaves the picker on its own date. The stored
        // month is 1-based and the picker's is 0-based, so year 24, month 3, day 15 becomes 2024,
        // index 2, 15.
        if (year > 0) updateDate(2000 + year, (month - 1).coerceIn(0, 11), day.coerceIn(1, 31))
    }

    private fun timePicker(hour: Int, minute: Int) = TimePicker(this).apply {
        setIs24HourView(true)
        this.hour = hour
        this.minute = minute
    }

    private fun editAlarm(index: Int) {
        // Editing a copy means Cancel and Delete never change the stored slot's fields.
        val slot = alarms.getOrNull(index)?.copy() ?: AlarmSlot()
        // A new alarm starts enabled whatever the default mode holds.
        val enabled = CheckBox(this).apply { text = "Enabled"; isChecked = slot.mode and 0x80 != 0 || index < 0 }
        val time = timePicker(slot.hour, slot.minute)
        val repeat = repeatGroup(slot.mode and 0x07, weekly = true)
        val date = datePicker(slot.year, slot.month, slot.day)
        // Weekday i reads mask bit i+1, the same layout repeatText uses.
        val weekFlags = BooleanArray(7) { slot.week and (1 shl (it + 1)) != 0 }
        val weekLabel = TextView(this)
        // Index -1 toggles nothing and only fills the label with the days already chosen.
        onOptionClick(weekFlags, -1, this, ArrayList(WEEK), weekLabel, weekLabel)
        val weekRow = LinearLayout(this).apply {
            WEEK.forEachIndexed { i, day ->
                addView(Button(context).apply { text = day; setOnClickListener(OptionClickListener(weekFlags, i, this@ScheduleActivity, ArrayList(WEEK), weekLabel)) })
            }
        }
        val volumeLabel = TextView(this).apply { text = "Volume " + slot.volume.coerceIn(2, 99) }
        // The bar runs 0..97 and maps to volume 2..99 by adding 2, so volume 40 sits at progress
        // 38.
        val volume = SeekBar(this).apply {
            max = 97
            setOnSeekBarChangeListener(EditAlarmVolumeListener(volumeLabel))
            progress = slot.volume.coerceIn(2, 99) - 2
        }
        val tone = Button(this)
        tone.text = "Tone: " + toneText(slot.songNumber)
        // The chosen tone goes into the copy and is kept only if Save is pressed.
        tone.setOnClickListener { pickTone { song -> slot.songNumber = song; tone.text = "Tone: " + toneText(song) } }
        // The date picker shows only for a one-off alarm and the weekday buttons only for a weekly
        // one.
        fun showFor(checked: Int) {
            date.visibility = if (checked == ScheduleCodec.REPEAT_ONCE) View.VISIBLE else View.GONE
            weekRow.visibility = if (checked == ScheduleCodec.REPEAT_WEEKLY) View.VISIBLE else View.GONE
            weekLabel.visibility = weekRow.visibility
        }
        repeat.setOnCheckedChangeListener { _, checked -> showFor(checked) }
        // Matches the visibility to the repeat already checked before the user touches the group.
        showFor(repeat.checkedRadioButtonId)
        AlertDialog.Builder(this)
            .setTitle(if (index < 0) "New alarm" else "Edit alarm")
            .setView(ScrollView(this).apply { addView(column(enabled, time, repeat, date, weekRow, weekLabel, volumeLabel, volume, tone)) })
            .setPositiveButton("Save") { _, _ ->
                val r = repeat.checkedRadioButtonId
                // The ring length is carried over from the old mode, since this dialog has no
                // control for it.
                slot.mode = ScheduleCodec.alarmMode(enabled.isChecked, r, ScheduleCodec.alarmRingMinutes(slot.mode))
                slot.hour = time.hour
                slot.minute = time.minute
                // Other repeats leave the slot's old date fields as they were.
                if (r == ScheduleCodec.REPEAT_ONCE) {
                    slot.year = date.year % 100; slot.month = date.month + 1; slot.day = date.dayOfMonth
                }
                // The week mask is saved whatever repeat is chosen.
                slot.week = ScheduleCodec.weekMask(weekFlags)
                slot.volume = volume.progress + 2
                if (index < 0) alarms.add(slot) else alarms[index] = slot
                saveAlarms()
            }
            .apply { if (index >= 0) setNeutralButton("Delete") { _, _ -> alarms.removeAt(index); saveAlarms() } }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** A searchable list of one source's tones; the tabs switch the source through EntryClickListener. */
    private fun pickTone(chosen: (Int) -> Unit) {
        // Ref holders let the tab listener change the source and tone list while the search
        // watcher reads the current ones.
        val source = Ref.ObjectRef<String>().apply { element = "TF" }
        val all = Ref.ObjectRef<List<Pair<Int, String>>>().apply { element = emptyList() }
        val titles = ArrayList<String>()
        val songs = ArrayList<Int>()
        // The adapter shows titles, and songs holds the encoded song at the same position for the
        // click handler.
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
        val listView = ListView(this).apply { this.adapter = adapter }
        val label = TextView(this)
        val search = EditText(this).apply { hint = "Search" }
        val tabs = LinearLayout(this)
        val sources = listOf("TF" to "TF card", "USB" to "USB", "LOCAL" to "Phone", "NET" to "Network")
        val buttons = sources.map { (_, name) -> Button(this).apply { text = name; textSize = 12f; minWidth = 0; minimumWidth = 0; setPadding(12, 0, 12, 0) } }
        sources.forEachIndexed { i, (key, _) ->
            buttons[i].setOnClickListener(EntryClickListener(source, key, this, titles, all, songs, buttons, adapter, listView, label, search))
            tabs.addView(buttons[i])
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = showTones(all.element, titles, songs, adapter, label, source.element, s?.toString().orEmpty())
        })
        // Loads the TF tab's tones and highlights its button before the dialog appears.
        buttons[0].performClick()
        val dialog = AlertDialog.Builder(this)
            .setTitle("Choose a tone")
            .setView(column(tabs, label, search, listView))
            .setNeutralButton("No tone") { _, _ -> chosen(AlarmToneCodec.NO_SONG) }
            .setNegativeButton("Cancel", null)
            .show()
        // Set after show because it needs the dialog to dismiss it. The position indexes the
        // filtered songs list, not the full tone table.
        listView.setOnItemClickListener { _, _, position, _ ->
            songs.getOrNull(position)?.let(chosen)
            dialog.dismiss()
        }
    }

    private fun editTimer(index: Int) {
        // Like the alarm editor, works on a copy; a new slot takes TimerSlot's defaults.
        val slot = timers.getOrNull(index)?.copy() ?: TimerSlot()
        // Unlike alarms, a new timer's enabled box follows its default mode's 0x80 bit.
        val enabled = CheckBox(this).apply { text = "Enabled"; isChecked = slot.mode and 0x80 != 0 }
        val time = timePicker(slot.hour, slot.minute)
        val repeat = repeatGroup(slot.mode and 0x07, weekly = false)
        val date = datePicker(slot.year, slot.month, slot.day)
        val action = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, ACTIONS)
            // An action code not in TIMER_ACTIONS selects the first entry.
            setSelection(TIMER_ACTIONS.indexOf(slot.mode and 0x18).coerceAtLeast(0))
        }
        val volume = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(slot.volume.toString()); hint = "Volume 2–99" }
        // One listener serves both Save and Delete; onSlotDialogClick tells them apart by the
        // button it receives.
        val listener = SlotDialogClickListener(volume, repeat, timers, slot, enabled, TIMER_ACTIONS, action, time, date, index, this)
        AlertDialog.Builder(this)
            .setTitle(if (index < 0) "New scheduled play" else "Edit scheduled play")
            .setView(ScrollView(this).apply { addView(column(enabled, time, repeat, date, action, volume)) })
            .setPositiveButton("Save", listener)
            .apply { if (index >= 0) setNeutralButton("Delete", listener) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** The hourly chime: its start hour with the enable bit, end hour and volume, sent with the timers. */
    private fun editChime() {
        val prefs = state.prefs
        // The start hour sits in the low 7 bits and the enable flag in 0x80, so 0x88 means enabled
        // from hour 8.
        val start = prefs.getInt("clock_start", 0)
        // Defaults to 0x28, volume 40, and is clamped to 2..99 for the bar.
        val currentVolume = prefs.getInt("clock_vol", 0x28).coerceIn(2, 99)
        val enabled = CheckBox(this).apply { text = "Hourly chime"; isChecked = start and 0x80 != 0 }
        fun hours(value: Int) = NumberPicker(this).apply { minValue = 0; maxValue = 23; this.value = value.coerceIn(0, 23) }
        val from = hours(start and 0x7F)
        val to = hours(prefs.getInt("clock_end", 0))
        val volumeLabel = TextView(this).apply { text = "Chime Volume  $currentVolume" }
        val volume = SeekBar(this).apply {
            max = 97
            progress = currentVolume - 2
            setOnSeekBarChangeListener(ChimeVolumeListener(volumeLabel, currentVolume))
        }
        AlertDialog.Builder(this)
            .setTitle("Hourly chime")
            .setView(column(enabled, TextView(this).apply { text = "From / to (hour)" }, LinearLayout(this).apply { addView(from); addView(to) }, volumeLabel, volume))
            .setPositiveButton("Save") { _, _ ->
                prefs.edit()
                    .putInt("clock_start", ScheduleCodec.hourlyChimeStart(from.value, enabled.isChecked))
                    .putInt("clock_end", to.value)
                    .putInt("clock_vol", volume.progress + 2)
                    .apply()
                // The chime has no frame of its own, so saving it resends the timers with the new
                // chime values.
                saveTimers()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Saves the alarms, sends them as one F3 frame and asks the piano for its table back. */
    private fun saveAlarms() {
        // Preferences are written before sending, so an offline save is still kept on the phone.
        state.prefs.edit().putString("alarms421", alarms.joinToString("\n", transform = ScheduleActivitySaveAlarmSlot)).apply()
        // The table request goes out only when the alarm frame was sent.
        sent(connection.send(ScheduleCodec.alarms(alarms)) && connection.send(GqProtocol.requestAlarm))
    }

    /** Saves the timers and sends them with the hourly chime as one F9 frame. */
    internal fun saveTimers() {
        val prefs = state.prefs
        prefs.edit().putString("timers421", timers.joinToString("\n", transform = ScheduleActivitySaveTimerSlot)).apply()
        // Without a stored UTC value, the device's raw offset rounded to the nearest quarter hour
        // is used.
        sent(
            connection.send(
                ScheduleCodec.timers(
                    timers,
                    prefs.getInt("clock_start", 0),
                    prefs.getInt("clock_end", 0),
                    prefs.getInt("clock_vol", 0x28),
                    prefs.getInt("UTC", TimeZoneTable.nearestQuarterHour(TimeZone.getDefault().rawOffset)),
                ),
            ),
        )
    }

    private fun sent(ok: Boolean) {
        // Re-renders after every save or delete so the rows show the new list.
        render()
        toast(if (ok) "Saved and sent to the piano" else "Saved. The piano is offline; it gets the schedule when you save again while connected.")
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        private val WEEK = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        private val ACTIONS = listOf("Play the TF card", "Play the USB stick", "Stop playing")
        private val TIMER_ACTIONS = intArrayOf(ScheduleCodec.TIMER_ACTION_TF, ScheduleCodec.TIMER_ACTION_USB, ScheduleCodec.TIMER_ACTION_STOP)

        /** Filters one source's tones by the search text into the shown lists. */
        private fun showTones(all: List<Pair<Int, String>>, titles: ArrayList<String>, songs: ArrayList<Int>, adapter: ArrayAdapter<*>, label: TextView, source: String, query: String) {
            // The match is a case-insensitive substring, and a blank query keeps every tone.
            val shown = all.filter { query.isBlank() || it.second.contains(query, true) }
            titles.clear(); titles.addAll(shown.map { it.second })
            songs.clear(); songs.addAll(shown.map { it.first })
            adapter.notifyDataSetChanged()
            // Shows the source and the count, for example "TF: 3 of 12".
            label.text = "$source: ${shown.size} of ${all.size}"
        }

        fun onSlotDialogClick(
            editText: EditText, radioGroup: RadioGroup, slots: List<*>, slot: TimerSlot, checkBox: CheckBox,
            values: IntArray, spinner: Spinner, timePicker: TimePicker, datePicker: DatePicker, index: Int,
            activity: ScheduleActivity, dialog: DialogInterface, which: Int,
        ) {
            @Suppress("UNCHECKED_CAST") val list = slots as MutableList<TimerSlot>
            // Neutral is only offered for an existing slot, so index is valid when removing.
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                list.removeAt(index)
            } else {
                val repeat = radioGroup.checkedRadioButtonId
                // A spinner with nothing selected reports -1, which is coerced to the first
                // action.
                slot.mode = ScheduleCodec.timerMode(checkBox.isChecked, repeat, values[spinner.selectedItemPosition.coerceAtLeast(0)])
                slot.hour = timePicker.hour
                slot.minute = timePicker.minute
                // The picker's month is 0-based, hence the +1. Daily timers keep their old date
                // fields.
                if (repeat == ScheduleCodec.REPEAT_ONCE) {
                    slot.year = datePicker.year % 100; slot.month = datePicker.month + 1; slot.day = datePicker.dayOfMonth
                }
                // Input is clamped to 2..99, so "150" saves 99, while empty or non-numeric text
                // keeps the slot's old volume.
                slot.volume = editText.text.toString().toIntOrNull()?.coerceIn(2, 99) ?: slot.volume
                if (index < 0) list.add(slot) else list[index] = slot
            }
            // Delete and Save both persist the list and resend it.
            activity.saveTimers()
        }

        fun onEntryClick(
            sourceRef: Ref.ObjectRef<*>, source: String, activity: ScheduleActivity, titles: ArrayList<*>,
            tonesRef: Ref.ObjectRef<*>, songs: ArrayList<*>, buttons: List<*>, adapter: ArrayAdapter<*>,
            listView: ListView, label: TextView, search: EditText, view: View,
        ) {
            @Suppress("UNCHECKED_CAST")
            (sourceRef as Ref.ObjectRef<String>).element = source
            @Suppress("UNCHECKED_CAST")
            (tonesRef as Ref.ObjectRef<List<Pair<Int, String>>>).element = activity.toneEntries(source)
            // Only the clicked tab shows as selected.
            buttons.forEach { (it as View).isSelected = it == view }
            @Suppress("UNCHECKED_CAST")
            showTones(tonesRef.element, titles as ArrayList<String>, songs as ArrayList<Int>, adapter, label, source, search.text.toString())
            listView.clearChoices()
        }

        /** Toggles weekday index (none for -1) and shows the chosen days. */
        fun onOptionClick(flags: BooleanArray, index: Int, activity: ScheduleActivity, items: ArrayList<*>, label: TextView, view: View) {
            // An index outside 0..6, such as the initial -1, toggles nothing.
            if (index in flags.indices) flags[index] = !flags[index]
            // For -1 the label view itself is deselected.
            view.isSelected = flags.getOrElse(index) { false }
            // With every flag off the label reads "No days chosen".
            label.text = items.filterIndexed { i, _ -> flags.getOrElse(i) { false } }.map { it.toString() }
                .joinToString(", ", transform = ScheduleActivityAlarmRepeatText).ifEmpty { "No days chosen" }
        }
    }
}
