/*
 * Shows the social chat screen: a list of other known apps and a group message feed, both read
 * from the shared AppSocialClient held by PianoApplication. onCreate wires the buttons, then
 * registers the client's three callbacks, which hop onto the UI thread and fully rebuild the app
 * list, the message list or the status line. Those callbacks capture this activity, so onDestroy
 * sets them back to null. Group messages, direct messages and track shares go through the client
 * only after the guest check passes, and a toast confirms each send the client reports as
 * successful.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SocialActivity : LocalizedActivity() {
    private lateinit var app: PianoApplication
    private lateinit var social: AppSocialClient
    private lateinit var status: TextView
    private lateinit var messages: LinearLayout
    private lateinit var appList: LinearLayout
    private lateinit var input: EditText
    /**
     * Used only from renderMessages, which runs on the UI thread both from onCreate and from the
     * runOnUiThread callbacks, so the instance is never shared across threads.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as PianoApplication
        social = app.social
        setContentView(R.layout.activity_social_modern)
        BottomNavigationBinder.bind(this, BottomNavigationBinder.Tab.CLOUD)

        status = findViewById(R.id.social_status)
        messages = findViewById(R.id.social_messages)
        appList = findViewById(R.id.social_apps)
        input = findViewById(R.id.social_message_input)
        findViewById<Button>(R.id.social_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.social_edit_alias).setOnClickListener { editAlias() }
        findViewById<Button>(R.id.social_send).setOnClickListener { sendGroupMessage() }
        findViewById<Button>(R.id.social_share_track).setOnClickListener { shareCurrentTrack() }
        findViewById<Button>(R.id.social_enable).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.social_enable)
                .setMessage(R.string.social_enable_confirm)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Enable") { _, _ ->
                    social.enable()
                    status.text = "Connecting to social service"
                }
                .show()
        }
        // Every callback rebuilds its views from scratch, so repeated or bursty events stay
        // consistent at the cost of redrawing everything.
        social.onDirectoryChanged = { runOnUiThread { renderApps() } }
        social.onMessage = { runOnUiThread { renderMessages(true) } }
        social.onStatusChanged = { statusText ->
            runOnUiThread {
                status.text = statusText
                // The colour is read from isConnected at delivery time rather than from
                // statusText, so text and colour can come from slightly different moments.
                status.setTextColor(getColor(if (social.isConnected) R.color.modern_success else R.color.modern_warning))
            }
        }
        // The callbacks are registered above before connecting, so status events fired during
        // ensureConnected already reach this screen.
        social.ensureConnected()
        announceGrandPianoIfNeeded()
        renderApps()
        renderMessages(true)
        // This text is set after ensureConnected and can replace any status text a callback
        // already delivered during onCreate.
        status.text = when {
            social.isConnected -> "Social service online"
            social.isEnabled -> "Connecting to social service"
            else -> {
                // The enable button is made visible only in the disabled branch; in the other two
                // branches its visibility is left as the layout defines it.
                findViewById<Button>(R.id.social_enable).visibility = View.VISIBLE
                "Social service not enabled"
            }
        }
        // The key read here matches EXTRA_FOCUS_CHAT in the companion object.
        if (intent.getBooleanExtra(EXTRA_FOCUS_CHAT, false)) {
            input.requestFocus()
            // Showing the keyboard is deferred with post so the input field is attached and
            // focused before the input method is asked for it.
            input.post {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(input, 0)
            }
        }
    }

    override fun onDestroy() {
        // Clearing the callbacks stops the long-lived client from keeping this destroyed activity
        // and its views reachable.
        social.onDirectoryChanged = null
        social.onMessage = null
        social.onStatusChanged = null
        super.onDestroy()
    }

    private fun editAlias() {
        val editor = EditText(this).apply { setText(social.alias); setSelectAllOnFocus(true) }
        AlertDialog.Builder(this)
            .setTitle(R.string.social_alias_title)
            .setView(editor)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                social.setAlias(editor.text.toString())
                // The list is redrawn because it shows aliases, including this app's own entry.
                renderApps()
            }
            .show()
    }

    private fun sendGroupMessage() {
        // blockGuest returns true when the user is a guest; in that case nothing is sent and the
        // input text is kept.
        if (AccountRegistrationGate.blockGuest(this)) return
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        // The input is cleared only when sendGroup returns true, so a failed send leaves the text
        // for a retry.
        if (social.sendGroup(text)) {
            input.setText("")
            toast(getString(R.string.social_message_sent))
        }
    }

    private fun shareCurrentTrack() {
        if (AccountRegistrationGate.blockGuest(this)) return
        // getOrNull covers both an empty selection and a playIndex outside the list, for example
        // index 3 in a two-track list.
        val track = app.state.selectedTracks.getOrNull(app.state.playIndex)
        if (track == null) {
            toast(getString(R.string.track_not_selected))
            return
        }
        val playerType = app.state.playerType
        // Example mappings: "Phone/Pad" gives "PHONE", "USB stick" gives "USB", and any other
        // player type, including an unexpected value, falls through to "TF".
        val source = if (playerType == "Phone/Pad") "PHONE" else if (playerType == "USB stick") "USB" else "TF"
        if (social.shareTrack(source, track.first, track.second)) {
            toast(getString(R.string.social_message_sent))
        }
    }

    private fun renderApps() {
        // An empty list shows one placeholder row whose text depends on whether the client is
        // already connected.
        appList.removeAllViews()
        val apps = social.apps()
        if (apps.isEmpty()) {
            appList.addView(TextView(this).apply {
                text = if (social.isConnected) "Waiting for other apps to come online" else "Social service connecting"
                setTextColor(getColor(R.color.modern_text_secondary))
                gravity = Gravity.CENTER_VERTICAL
                setPadding(12, 4, 12, 4)
            })
            return
        }
        apps.forEach { socialApp ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_modern_card)
                setPadding(10, 8, 10, 8)
                isClickable = true
                setOnClickListener {
                    // Tapping this app's own entry only shows a toast, so a direct message is
                    // never addressed to the same appId.
                    if (socialApp.id == social.appId) toast("This is the current app") else showDirectMessageDialog(socialApp)
                }
            }
            row.addView(TextView(this).apply {
                text = socialApp.alias
                textSize = 13f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Online apps get bold primary-coloured text and offline apps get the secondary
                // colour, repeated in the status line below.
                setTextColor(getColor(if (socialApp.appOnline) R.color.modern_text else R.color.modern_text_secondary))
                typeface = if (socialApp.appOnline) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            })
            row.addView(TextView(this).apply {
                text = socialApp.id
                textSize = 10f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(getColor(R.color.modern_text_secondary))
            })
            row.addView(TextView(this).apply {
                text = getString(if (socialApp.appOnline) R.string.social_online else R.string.social_offline)
                textSize = 10f
                maxLines = 1
                setTextColor(getColor(if (socialApp.appOnline) R.color.modern_success else R.color.modern_text_secondary))
            })
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = 6
            appList.addView(row, params)
        }
    }

    private fun showDirectMessageDialog(target: SocialApp) {
        val editor = EditText(this).apply {
            hint = getString(R.string.social_send_hint)
            minLines = 2
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.social_direct_title, target.alias))
            .setView(editor)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(R.string.social_send) { _, _ ->
                val text = editor.text.toString().trim()
                // Blank or whitespace-only text is dropped quietly when the dialog closes, and the
                // toast appears only if sendDirect reports success.
                if (text.isNotEmpty() && social.sendDirect(target.id, text)) {
                    toast(getString(R.string.social_message_sent))
                }
            }
            .show()
    }

    private fun announceGrandPianoIfNeeded() {
        // The notice is posted only when the grand piano sound font is not selected;
        // "grand-piano-download" is handed to the client along with the notice text.
        if (SoundFontBank.isGrandPianoSelected(this)) return
        social.postSystemNotice(getString(R.string.system_notice_grand_piano), "grand-piano-download")
    }

    private fun renderMessages(scrollToBottom: Boolean) {
        // The whole feed is rebuilt from groupMessages on each call, so the shown order is the
        // order that list returns.
        messages.removeAllViews()
        val items = social.groupMessages()
        items.forEach { message ->
            val isSystem = message.isSystemNotice
            val stamp = timeFormat.format(Date(message.timestamp))
            // A system notice title leaves out the sender id, e.g. "Ann  ·  14:05" against "Ann ·
            // a1 · 14:05" for a normal message.
            val title = if (isSystem) {
                "${message.senderAlias}  ·  $stamp"
            } else {
                "${message.senderAlias} · ${message.senderId} · $stamp"
            }
            val body = buildString {
                append(title)
                append('\n')
                // For system notices the body always shows the local grand piano notice string,
                // whatever text the message carries.
                append(if (isSystem) getString(R.string.system_notice_grand_piano) else message.text)
                if (message.isTrackShare) {
                    append("\n♪ ").append(message.trackTitle)
                    append("  ").append(message.trackSource)
                    // The track number is added only when positive, so 0 or below gives e.g. "♪
                    // Song  USB" with no "#".
                    if (message.trackNumber > 0) append(" #").append(message.trackNumber)
                }
            }
            val row = TextView(this).apply {
                text = body
                textSize = 14f
                setTextColor(getColor(if (isSystem) R.color.modern_accent else R.color.modern_text))
                typeface = if (isSystem) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                setBackgroundResource(R.drawable.bg_modern_card)
                setPadding(12, 8, 12, 8)
                isClickable = true
                // Only system notices respond to a short tap, by opening CloudStoreActivity; a
                // long press works on every message.
                setOnClickListener {
                    if (isSystem) {
                        startActivity(Intent(this@SocialActivity, CloudStoreActivity::class.java))
                    }
                }
                setOnLongClickListener { showMessageActions(message); true }
            }
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = 8
            messages.addView(row, params)
        }
        if (scrollToBottom && messages.childCount > 0) {
            // Posting waits for layout so messages.height is measured; the zero-height rectangle
            // at the bottom edge asks the parent view to bring that edge on screen.
            messages.post {
                // If the list has no parent View, the scroll request is skipped.
                val parentView = messages.parent as? View ?: return@post
                parentView.requestRectangleOnScreen(
                    Rect(0, messages.height, messages.width, messages.height)
                )
            }
        }
    }

    private fun showMessageActions(message: SocialMessage) {
        AlertDialog.Builder(this)
            .setTitle(R.string.social_message_actions)
            .setItems(arrayOf(getString(R.string.social_translate), getString(R.string.social_copy))) { _, action ->
                val text = buildString {
                    append(message.text)
                    if (message.isTrackShare) {
                        append("\n").append(message.trackTitle).append(" ").append(message.trackSource).append(" #").append(message.trackNumber)
                    }
                }
                // Item 0 is Translate and item 1 is Copy, matching the order of the array above.
                if (action == 0) {
                    val intent = Intent(Intent.ACTION_PROCESS_TEXT)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                    // The chooser lists the apps that accept ACTION_PROCESS_TEXT for plain text.
                    startActivity(Intent.createChooser(intent, getString(R.string.social_translate)))
                } else {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // "VelriTra" is the clip label; the clip content is the assembled text.
                    clipboard.setPrimaryClip(ClipData.newPlainText("VelriTra", text))
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val EXTRA_FOCUS_CHAT = "focusCloudHallChat"
    }
}
