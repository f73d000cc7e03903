/*
 * A dialog button listener that holds the schedule slot dialog's inputs, the slot list, the value
 * array and the slot index. On click it forwards them, together with the dialog and the pressed
 * button, to ScheduleActivity.onSlotDialogClick.
 */
package com.velritra.native421

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TimePicker

class SlotDialogClickListener(
    val editText: EditText,
    val radioGroup: RadioGroup,
    val slots: List<*>,
    val slot: TimerSlot,
    val checkBox: CheckBox,
    val values: IntArray,
    val spinner: Spinner,
    val timePicker: TimePicker,
    val datePicker: DatePicker,
    val index: Int,
    val activity: ScheduleActivity,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // which is the DialogInterface button constant, so the handler can tell the buttons apart.
        ScheduleActivity.onSlotDialogClick(editText, radioGroup, slots, slot, checkBox, values, spinner, timePicker, datePicker, index, activity, dialog, which)
    }
}
