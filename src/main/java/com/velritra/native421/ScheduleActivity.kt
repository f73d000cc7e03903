/*
 * Alarms, timers and the hourly chime, kept in preferences and sent to the piano. The dialog and
 * list listeners (SlotDialogClickListener, EntryClickListener, OptionClickListener) forward to the
 * companion's handlers.
 */
package com.velritra.native421

import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import kotlin.jvm.internal.Ref

class ScheduleActivity : LocalizedActivity() {
    companion object {
        fun onSlotDialogClick(
            editText: EditText, radioGroup: RadioGroup, slots: List<*>, slot: TimerSlot, checkBox: CheckBox,
            values: IntArray, spinner: Spinner, timePicker: TimePicker, datePicker: DatePicker, index: Int,
            activity: ScheduleActivity, dialog: DialogInterface, which: Int,
        ) {
        }

        fun onEntryClick(
            ref: Ref.ObjectRef<*>, value: String, activity: ScheduleActivity, items: ArrayList<*>,
            secondRef: Ref.ObjectRef<*>, otherItems: ArrayList<*>, list: List<*>, adapter: ArrayAdapter<*>,
            listView: ListView, textView: TextView, editText: EditText, view: View,
        ) {
        }

        fun onOptionClick(flags: BooleanArray, index: Int, activity: ScheduleActivity, items: ArrayList<*>, label: TextView, view: View) {
        }
    }
}
