/*
 * Incrementally fills the activity's visible list from a filtered snapshot, rescheduling itself on
 * the list handler.
 */
package com.velritra.native421

import kotlin.jvm.internal.Ref

// Adds the filtered items to the visible list in chunks of 80, one chunk per ~16 ms.
internal class ListRenderStepper(
    private val generation: Int,
    private val activity: TrackListActivity,
    private val cursor: Ref.IntRef,
    private val filtered: List<TrackListActivity.Item>
) : Runnable {
    override fun run() {
        // A newer render changes listRenderGeneration, so stale steppers stop without touching the
        // list.
        if (generation != activity.listRenderGeneration) {
            return
        }
        // The cursor persists across reposts; for example, 200 items fill 0–80, 80–160 and 160–200
        // over three runs.
        val end = minOf(cursor.element + 80, filtered.size)
        while (cursor.element < end) {
            activity.visibleItems.add(filtered[cursor.element])
            cursor.element++
        }
        activity.adapter.notifyDataSetChanged()
        // The stepper reposts only while items remain.
        if (cursor.element < filtered.size) {
            activity.listHandler.postDelayed(this, 16L)
        }
    }
}
