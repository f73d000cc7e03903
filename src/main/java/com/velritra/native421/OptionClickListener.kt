/*
 * A view click listener that forwards its flag array, option index, item list and label to
 * ScheduleActivity.onOptionClick.
 */
package com.velritra.native421

import android.view.View
import android.widget.TextView

class OptionClickListener(
    val flags: BooleanArray,
    val index: Int,
    val activity: ScheduleActivity,
    val items: ArrayList<*>,
    val label: TextView,
) : View.OnClickListener {

    override fun onClick(view: View) {
        ScheduleActivity.onOptionClick(flags, index, activity, items, label, view)
    }
}
