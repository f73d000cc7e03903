/*
 * Wires the view_bottom_navigation bar of the current screen: the current tab is drawn in the
 * accent colour and does nothing when tapped; every other entry opens its screen, bringing an
 * existing instance to the front. Screens whose layout lacks the bar, or some of its entries, are
 * left as they are.
 */
package com.velritra.native421

import android.app.Activity
import android.content.Intent
import android.widget.TextView

object BottomNavigationBinder {
    enum class Tab { HOME, CLOUD, PROFILE }

    fun bind(activity: Activity, tab: Tab) {
        // nav_settings has no Tab, so it is never the current one.
        entry(activity, R.id.nav_home, tab == Tab.HOME, MainActivity::class.java)
        entry(activity, R.id.nav_library, tab == Tab.CLOUD, CloudMusicHallActivity::class.java)
        entry(activity, R.id.nav_profile, tab == Tab.PROFILE, ProfileActivity::class.java)
        entry(activity, R.id.nav_settings, false, SettingsActivity::class.java)
    }

    private fun entry(activity: Activity, id: Int, current: Boolean, target: Class<out Activity>) {
        val view = activity.findViewById<TextView>(id) ?: return
        view.setTextColor(activity.getColor(if (current) R.color.modern_accent else R.color.modern_text_secondary))
        view.setOnClickListener {
            if (!current) {
                activity.startActivity(Intent(activity, target).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        }
    }
}
