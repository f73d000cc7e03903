/*
 * Builds a horizontally scrolling chip bar for network categories and fills it from value-label
 * pairs. createRow makes the scroll view with one horizontal LinearLayout inside. render clears
 * and rebuilds that layout's chips on each call, highlights the chip whose value equals selected
 * and passes the clicked chip's value to onSelect. genreItems and composerItems supply the pairs.
 */
package com.velritra.native421

import android.content.Context
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

object NetworkCategoryBar {
    const val ALL_COMPOSERS = "__all_composers__"

    fun createRow(context: Context): HorizontalScrollView {
        return HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = HorizontalScrollView.OVER_SCROLL_NEVER
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
    }

    fun render(row: HorizontalScrollView, items: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
        // A row not made by createRow gets a fresh horizontal layout added here, so render still
        // works on an empty scroll view.
        val holder = (row.getChildAt(0) as? LinearLayout) ?: LinearLayout(row.context).also {
            it.orientation = LinearLayout.HORIZONTAL
            it.gravity = android.view.Gravity.CENTER_VERTICAL
            row.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        // Clearing first means repeated renders replace the chips rather than append to them.
        holder.removeAllViews()
        items.forEach { (value, label) ->
            val active = value == selected
            val view = TextView(row.context).apply {
                text = label
                textSize = 13f
                gravity = android.view.Gravity.CENTER
                setPadding(dp(12), dp(6), dp(12), dp(6))
                isSingleLine = true
                setTextColor(context.getColor(if (active) android.R.color.white else R.color.modern_text_secondary))
                setBackgroundResource(if (active) R.drawable.bg_modern_accent else R.drawable.bg_modern_soft)
                setOnClickListener { onSelect(value) }
            }
            holder.addView(view, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.marginEnd = row.dp(8) })
        }
    }

    fun genreItems(): List<Pair<String, String>> = listOf(
        "ALL" to "All",
        "CLASSICAL" to "Classical",
        "POP" to "Pop",
        "JAZZ" to "Jazz",
        "OTHER" to "Other"
    )

    fun composerItems(present: List<String>): List<Pair<String, String>> =
        listOf(ALL_COMPOSERS to "All composers") + present.map { it to it }

    /**
     * Density scaling truncates toward zero, so 12 at density 2.75 gives 33.
     */
    private fun android.view.View.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
