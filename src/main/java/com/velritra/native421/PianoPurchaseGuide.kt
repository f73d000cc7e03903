/*
 * Shows a purchase-guide dialog. Its positive button opens the vendor website in whichever app
 * handles ACTION_VIEW for that URL, and its negative button only dismisses the dialog.
 */
package com.velritra.native421

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

object PianoPurchaseGuide {
    const val WEBSITE_URL = "https://www.vendor.example/"

    fun show(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.device_buy_guide)
            .setMessage(R.string.device_buy_dialog_message)
            .setNegativeButton("Close", null)
            .setPositiveButton("Visit the Vendor website") { _, _ -> openWebsite(activity) }
            .show()
    }

    fun openWebsite(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL)))
    }
}
