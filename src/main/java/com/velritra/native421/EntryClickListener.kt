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
    val sourceRef: Ref.ObjectRef<*>,
    val source: String,
    val activity: ScheduleActivity,
    val titles: ArrayList<*>,
    val tonesRef: Ref.ObjectRef<*>,
    val songs: ArrayList<*>,
    val buttons: List<*>,
    val adapter: ArrayAdapter<*>,
    val listView: ListView,
    val label: TextView,
    val search: EditText,
) : View.OnClickListener {

    override fun onClick(view: View) {
        ScheduleActivity.onEntryClick(sourceRef, source, activity, titles, tonesRef, songs, buttons, adapter, listView, label, search, view)
    }
}
