/*
 * A view click listener that forwards a chosen entry value and its shared lists, adapter and views
 * to ScheduleActivity.onEntryClick.
 */
package com.velritra.native421

import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Ref.ObjectRef is Kotlin's holder for captured mutable locals, so onEntryClick can reassign
 * values it shares with the code that built this listener.
 */
class EntryClickListener(
    val ref: Ref.ObjectRef<*>,
    val value: String,
    val activity: ScheduleActivity,
    val items: ArrayList<*>,
    val secondRef: Ref.ObjectRef<*>,
    val otherItems: ArrayList<*>,
    val list: List<*>,
    val adapter: ArrayAdapter<*>,
    val listView: ListView,
    val textView: TextView,
    val editText: EditText,
) : View.OnClickListener {

    override fun onClick(view: View) {
        ScheduleActivity.onEntryClick(ref, value, activity, items, secondRef, otherItems, list, adapter, listView, textView, editText, view)
    }
}
