/*
 * Shows the cloud user list and lets an admin change each user's membership level. Each network
 * call (loading users or setting a level) runs on a background thread through CloudAdminClient.
 * Its result is posted back to the main looper, and only that looper touches the views, the
 * progress bar and the shared date formatter. render rebuilds the list as one card per user; a
 * card's button opens a level dialog, and picking a level calls applyLevel, which reloads the
 * whole list on success.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * System administration screen. Lists the cloud users, highest membership level first, and lets
 * an admin change a user's membership level.
 */
class SystemAdminActivity : LocalizedActivity() {

    /**
     * One client serves both loadUsers and setLevel for the life of the activity.
     */
    private val client = CloudAdminClient()
    /**
     * Background threads hand their results to this handler so that views are only changed on the
     * UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only formatTime uses this SimpleDateFormat, and formatTime runs only within main-thread
     * posts.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /**
     * Both views are bound in onCreate before the first load(), so later callbacks can use them.
     */
    private lateinit var userList: LinearLayout
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_admin)
        userList = findViewById(R.id.admin_user_list)
        progress = findViewById(R.id.admin_progress)
        findViewById<Button>(R.id.admin_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.admin_refresh).setOnClickListener { load() }
        load()
    }

    /**
     * Shows the spinner, then fetches off the main thread; a refresh tap while a load is running
     * starts a second fetch, and each one rebuilds the list when it finishes.
     */
    private fun load() {
        progress.visibility = View.VISIBLE
        thread {
            // runCatching turns any exception from the fetch into a failed Result, so the worker
            // thread never throws.
            val result = runCatching { client.loadUsers() }
            main.post {
                progress.visibility = View.GONE
                // Success replaces the list with user cards, and failure replaces it with a
                // message; either way the spinner is hidden first.
                result.onSuccess { render(it) }.onFailure { showUnavailable(it) }
            }
        }
    }

    private fun showUnavailable(error: Throwable) {
        userList.removeAllViews()
        userList.addView(TextView(this).apply {
            // When the exception has no message, the generic network text is used instead.
            text = "System administration is temporarily unavailable: ${error.message ?: "Network or server error"}\nPlease try again later."
            textSize = 14f
            setTextColor(getColor(R.color.modern_text_secondary))
            gravity = android.view.Gravity.CENTER
            setPadding(16, 48, 16, 16)
        })
    }

    private fun render(users: List<CloudAdminClient.ManagedUser>) {
        userList.removeAllViews()
        // An empty but successful result gets its own message, so it is not shown as a failure.
        if (users.isEmpty()) {
            userList.addView(TextView(this).apply {
                text = "No registered users in the cloud"
                textSize = 14f
                setTextColor(getColor(R.color.modern_text_secondary))
                gravity = android.view.Gravity.CENTER
                setPadding(16, 48, 16, 16)
            })
            return
        }
        // Higher levels are listed first; sortedByDescending keeps the server's order among users
        // with equal levels.
        users.sortedByDescending { it.level }.forEach { user ->
            userList.addView(userRow(user), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = 10 })
        }
    }

    private fun userRow(user: CloudAdminClient.ManagedUser): LinearLayout {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_modern_card)
            setPadding(16, 12, 16, 12)
        }
        val name = TextView(this).apply {
            // A blank alias shows a placeholder, because an empty TextView would leave a
            // zero-height line.
            text = user.alias.ifBlank { "(no username set)" }
            textSize = 15f
            setTextColor(getColor(R.color.modern_text))
        }
        val lastUpdated = TextView(this).apply {
            text = "ID ${user.id} · updated ${formatTime(user.updatedAt)}"
            textSize = 12f
            setTextColor(getColor(R.color.modern_text_secondary))
        }
        val levelButton = Button(this).apply {
            text = "Membership level: ${CloudAdminClient.levelLabel(user.level)} ▾"
            textSize = 14f
            isAllCaps = false
            setTextColor(getColor(R.color.modern_text))
            setBackgroundResource(R.drawable.bg_modern_soft)
            // The dialog receives the user captured when the card was built, so the current level
            // it shows is the one from the last load.
            setOnClickListener { showLevelPicker(user) }
        }
        row.addView(name)
        row.addView(lastUpdated)
        row.addView(levelButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = 10 })
        return row
    }

    private fun showLevelPicker(user: CloudAdminClient.ManagedUser) {
        val options = CloudAdminClient.assignableLevels
        val labels = options.map { "${CloudAdminClient.levelLabel(it)} ($it)" }.toTypedArray()
        // The user's level is preselected. If that level isn't assignable, level 1 is preselected
        // instead, and if 1 is absent too, the -1 index leaves nothing checked.
        val current = options.indexOf(user.level).takeIf { it >= 0 }
            ?: options.indexOf(1)
        AlertDialog.Builder(this)
            .setTitle("Set membership level for ${user.alias.ifBlank { user.id }}")
            .setSingleChoiceItems(labels, current) { dialog, which ->
                dialog.dismiss()
                // Tapping an option closes the dialog and applies the level at once, even if it
                // equals the current one.
                applyLevel(user, options[which])
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun applyLevel(user: CloudAdminClient.ManagedUser, level: Int) {
        progress.visibility = View.VISIBLE
        thread {
            // Any exception from setLevel is caught and reported as a toast instead of crashing
            // the thread.
            val result = runCatching { client.setLevel(user, level) }
            main.post {
                progress.visibility = View.GONE
                result
                    .onSuccess {
                        Toast.makeText(this, "Set to ${CloudAdminClient.levelLabel(level)}", Toast.LENGTH_SHORT).show()
                        // Reloading fetches the new level from the server and places the user's
                        // card in its new sorted position.
                        load()
                    }
                    .onFailure {
                        Toast.makeText(this, "Failed to set level: ${it.message}", Toast.LENGTH_LONG).show()
                    }
            }
        }
    }

    /**
     * A zero or negative timestamp shows "-", and so does any formatting failure.
     */
    private fun formatTime(ms: Long): String =
        if (ms > 0L) runCatching { timeFormat.format(Date(ms)) }.getOrDefault("-") else "-"
}
