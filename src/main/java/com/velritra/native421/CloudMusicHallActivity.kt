/*
 * Runs the cloud hall screen, which combines a shared playback queue with a group chat and a
 * directory of connected apps. While the screen is resumed, a runnable on the main handler polls
 * the queue every 3 seconds on a worker thread. The result updates the labels, and when the
 * server's current request id changes, the track is downloaded into the cache and played; when
 * playback ends or fails, the server is told to advance and the queue is polled again. Picked MIDI
 * files are size- and header-checked before upload. Chat and directory views are rebuilt whenever
 * the social client's callbacks fire, and those callbacks are cleared in onDestroy.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class CloudMusicHallActivity : LocalizedActivity() {

    private lateinit var app: PianoApplication
    private lateinit var social: AppSocialClient
    private lateinit var chatStatus: TextView
    private lateinit var chatMessages: LinearLayout
    private lateinit var chatScroll: ScrollView
    private lateinit var chatInput: EditText
    private lateinit var chatSend: Button
    private lateinit var chatEnable: Button
    private lateinit var userList: LinearLayout
    /**
     * Formats chat timestamps as 24-hour hour:minute in the device locale; it is only used from
     * renderChat on the UI thread.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Created lazily, so the player and queue client exist only once a poll, playback, mute toggle
     * or upload first needs them.
     */
    private val hallPlayer: PhoneMidiAudioPlayer by lazy { PhoneMidiAudioPlayer(this) }
    private val hallQueueClient: CloudQueueClient by lazy { CloudQueueClient(this) }
    /**
     * Bound to the main looper, so the poll runnable runs on the UI thread; its network work is
     * pushed to worker threads.
     */
    private val hallHandler = Handler(Looper.getMainLooper())
    private lateinit var hallNowPlaying: TextView
    private lateinit var hallNextTrack: TextView
    private lateinit var hallUploadButton: Button
    private lateinit var hallMuteButton: Button
    /**
     * Request id of the item that is playing or being downloaded, with empty meaning none.
     * applyHallState compares it with the server's current item so that each poll does not restart
     * the same track, and it is cleared on stop, pause or failure so that a later poll retries.
     */
    private var hallPlayingRequestId: String = ""
    /**
     * Blocks a second upload while one is in flight; it is set before the worker starts and
     * cleared on the UI thread once the result arrives.
     */
    private var hallUploading: Boolean = false
    /**
     * Persisted under "hall_muted" and turned into a playback gain of 0 or 1 before every play and
     * on every toggle.
     */
    private var hallMuted: Boolean = false
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; a cancelled pick returns null and is ignored.
     */
    private val midiPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) uploadMidiToHall(uri)
    }
    /**
     * Reposts itself every 3000 ms until removeCallbacks breaks the chain; refreshHallPlayback
     * skips a tick while a load is still running, so a slow server does not pile up threads.
     */
    private val hallPoll = object : Runnable {
        override fun run() {
            refreshHallPlayback()
            hallHandler.postDelayed(this, 3_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_music_hall_integrated)
        BottomNavigationBinder.bind(this, BottomNavigationBinder.Tab.CLOUD)
        app = application as PianoApplication
        social = app.social
        // Opening the hall counts as reading the chat, so the unread count is reset here.
        social.clearUnread()

        chatStatus = findViewById(R.id.hall_chat_status)
        chatMessages = findViewById(R.id.hall_chat_messages)
        chatScroll = findViewById(R.id.hall_chat_scroll)
        chatInput = findViewById(R.id.hall_chat_input)
        chatSend = findViewById(R.id.hall_chat_send)
        chatEnable = findViewById(R.id.hall_chat_enable)
        userList = findViewById(R.id.hall_social_apps)
        hallNextTrack = findViewById(R.id.hall_next_track)
        findViewById<Button>(R.id.hall_cloud_play).setOnClickListener {
            startActivity(
                Intent(this, NetworkLibraryActivity::class.java)
                    .putExtra(NetworkLibraryActivity.EXTRA_CLOUD_REQUEST, true)
            )
        }
        findViewById<Button>(R.id.hall_queue).setOnClickListener {
            startActivity(Intent(this, CloudPlaybackActivity::class.java))
        }
        findViewById<Button>(R.id.hall_social).setOnClickListener {
            startActivity(Intent(this, SocialActivity::class.java).putExtra(SocialActivity.EXTRA_FOCUS_CHAT, true))
        }

        hallNowPlaying = findViewById(R.id.hall_now_playing)
        hallNowPlaying.isSelected = true
        hallUploadButton = findViewById(R.id.hall_upload)
        hallMuteButton = findViewById(R.id.hall_mute)
        // The mute state is read before renderMuteButton so the label matches; the player's gain
        // is applied later, just before a track starts.
        hallMuted = getSharedPreferences("velritra", MODE_PRIVATE)
            .getBoolean("hall_muted", false)
        renderMuteButton()
        hallUploadButton.setOnClickListener {
            // The generic binary type is included so files that a provider reports without a MIDI
            // type can still be picked; the upload checks the header regardless.
            midiPicker.launch(arrayOf("audio/midi", "audio/mid", "application/octet-stream"))
        }
        hallMuteButton.setOnClickListener {
            hallMuted = !hallMuted
            getSharedPreferences("velritra", MODE_PRIVATE)
                .edit()
                .putBoolean("hall_muted", hallMuted)
                .apply()
            // Setting the gain here changes a track that is already playing, not only the next
            // one.
            hallPlayer.playbackGain = if (hallMuted) 0f else 1f
            renderMuteButton()
        }
        findViewById<Button>(R.id.hall_share_track).setOnClickListener {
            shareCurrentTrack()
        }

        chatEnable.setOnClickListener {
            social.setPresenceVisible(!social.isPresenceVisible)
            renderPresenceToggle()
        }
        chatSend.setOnClickListener { sendChatMessage() }
        // Any IME action sends the message, and returning true consumes the event so the keyboard
        // does not act on it.
        chatInput.setOnEditorActionListener { _, _, _ ->
            sendChatMessage()
            true
        }

        // The social client's callbacks are all marshalled with runOnUiThread before they touch
        // views.
        social.onDirectoryChanged = { runOnUiThread { renderUsers() } }
        social.onMessage = { runOnUiThread { renderChat(scrollToBottom = true) } }
        social.onStatusChanged = {
            runOnUiThread {
                chatStatus.text = it
                updateChatAvailability()
            }
        }

        social.ensureConnected()
        announceGrandPianoIfNeeded()
        renderUsers()
        renderChat(scrollToBottom = true)
        updateChatAvailability()
    }

    override fun onResume() {
        super.onResume()
        social.ensureConnected()
        // Posting without a delay runs the first refresh at once, and later refreshes follow every
        // 3 s.
        if (::hallNowPlaying.isInitialized) hallHandler.post(hallPoll)
        renderUsers()
        renderChat(scrollToBottom = true)
        updateChatAvailability()
    }

    override fun onPause() {
        super.onPause()
        // Polling and playback stop while the screen is hidden. Clearing the id makes the next
        // poll after resume download and start the current item again.
        hallHandler.removeCallbacks(hallPoll)
        if (::hallNowPlaying.isInitialized) {
            hallPlayer.stop()
            hallPlayingRequestId = ""
        }
    }

    override fun onDestroy() {
        hallHandler.removeCallbacks(hallPoll)
        if (::hallNowPlaying.isInitialized) hallPlayer.stop()
        // Detaching the callbacks keeps the social client from rebuilding views of a destroyed
        // activity.
        social.onDirectoryChanged = null
        social.onMessage = null
        social.onStatusChanged = null
        super.onDestroy()
    }

    private fun refreshHallPlayback() {
        // The flag allows at most one load thread at a time. It is only read and written on the UI
        // thread, and it is reset there together with the result.
        if (hallRefreshing) return
        hallRefreshing = true
        thread(name = "VelriTra-Hall-Queue") {
            val result = runCatching { hallQueueClient.loadState() }
            runOnUiThread {
                hallRefreshing = false
                result.onSuccess { applyHallState(it) }
                // A failed load only resets the now-playing label; any track that is already
                // playing keeps going.
                if (result.isFailure && ::hallNowPlaying.isInitialized) {
                    hallNowPlaying.text = getString(R.string.cloud_hall_now_playing_idle)
                }
            }
        }
    }

    private fun applyHallState(state: CloudQueueState) {
        val prefs = (application as PianoApplication).state.prefs
        // The stored level is only written when the server reports a positive value that differs,
        // so a level of 0 leaves the saved value untouched.
        if (state.level > 0 &&
            prefs.getInt("\u4f1a\u5458\u7b49\u7ea7", 0) != state.level
        ) {
            prefs.edit().putInt("\u4f1a\u5458\u7b49\u7ea7", state.level).apply()
        }
        val item = state.current
        // The upcoming track is the head of the queue list; the playing one is held separately in
        // current.
        val next = state.queue.firstOrNull()
        hallNextTrack.text = if (next == null) getString(R.string.cloud_hall_next_none)
        else getString(R.string.cloud_hall_next, next.title, next.alias)
        if (item == null) {
            hallNowPlaying.text = getString(R.string.cloud_hall_now_playing_idle)
            // When the server has no current item, local playback stops, but only if something was
            // started.
            if (hallPlayingRequestId.isNotBlank()) {
                hallPlayer.stop()
                hallPlayingRequestId = ""
            }
            return
        }
        hallNowPlaying.text = getString(
            if (item.uploaded) R.string.cloud_hall_now_playing_upload
            else R.string.cloud_hall_now_playing,
            item.title,
            item.alias
        )
        // An unchanged id means the item is already playing or downloading. For example, a poll at
        // 0 s sets "r1" and starts the download; the poll at 3 s sees "r1" again and returns here
        // instead of downloading it twice.
        if (hallPlayingRequestId == item.requestId) return
        playHallItem(item)
    }

    private fun playHallItem(item: CloudQueueItem) {
        // The id is claimed before the download starts so that polls arriving during the download
        // do not start another one; it is reset below if the file or the player fails.
        hallPlayingRequestId = item.requestId
        thread(name = "VelriTra-Hall-Playback") {
            val cached = runCatching { downloadHallTrack(item) }
            runOnUiThread {
                // A pause, or a newer server item, has moved the id on: this download is stale.
                if (hallPlayingRequestId != item.requestId) return@runOnUiThread
                val file = cached.getOrNull()
                if (file != null) {
                    hallPlayer.playbackGain = if (hallMuted) 0f else 1f
                    // Only the last two callbacks act, and both call advanceHall, so playback that
                    // ends and playback that fails both move the server queue on.
                    val started = hallPlayer.play(
                        file.absolutePath,
                        { _ -> },
                        { advanceHall() },
                        { _, _ -> advanceHall() }
                    )
                    // A player that refuses to start clears the id, so the next poll retries the
                    // same item.
                    if (!started) hallPlayingRequestId = ""
                } else hallPlayingRequestId = ""
            }
        }
    }

    // 通知服务器切到下一首，然后立即刷新播放状态。
    private fun advanceHall() {
        // A failed advance is swallowed and the state is refreshed anyway, so the UI still shows
        // whatever the server now reports.
        thread(name = "VelriTra-Hall-Next") {
            runCatching { hallQueueClient.advance() }
            runOnUiThread { refreshHallPlayback() }
        }
    }

    private var hallRefreshing = false

    /**
     * Runs on a worker thread. The track is cached as requestId_fileName in cacheDir/hall-playback
     * and fetched again on every call; any exception propagates to the runCatching in
     * playHallItem.
     */
    private fun downloadHallTrack(item: CloudQueueItem): File {
        val dir = File(cacheDir, "hall-playback").apply { mkdirs() }
        val out = File(dir, "${item.requestId}_${item.fileName}")
        val dirPath = dir.canonicalPath + File.separator
        // Rejects names whose canonical path leaves the cache directory. For example, a fileName
        // of "../../x.mid" resolves outside dirPath and throws before anything is written.
        if (!out.canonicalPath.startsWith(dirPath)) {
            throw IllegalStateException("Invalid hall track file name")
        }
        // The file is downloaded to a .part file and then renamed, so the final name only ever
        // holds a complete download.
        val tmp = File(dir, "${out.name}.part")
        if (!tmp.canonicalPath.startsWith(dirPath)) {
            throw IllegalStateException("Invalid hall track file name")
        }
        // The connection waits 15 s to connect and 30 s between reads before throwing.
        val connection = (URL(hallQueueClient.trackUrl(item)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "VelriTra-Android/1.0")
        }
        // Any non-2xx status throws, so the caller clears the id and the next poll tries again.
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("HTTP ${connection.responseCode}").also { connection.disconnect() }
        }
        connection.inputStream.use { input ->
            tmp.outputStream().use { output -> input.copyTo(output) }
        }
        // Removing the previous copy first means the rename never targets an existing file.
        if (out.exists()) out.delete()
        if (!tmp.renameTo(out)) throw IllegalStateException("Cannot save the hall playback cache")
        return out
    }

    private fun uploadMidiToHall(uri: Uri) {
        // Guests are stopped before the busy flag is set, so a blocked attempt leaves the flag
        // clear.
        if (AccountRegistrationGate.blockGuest(this)) return
        if (hallUploading) return
        hallUploading = true
        toast(getString(R.string.cloud_hall_uploading))
        thread(name = "VelriTra-Hall-Upload") {
            val result = runCatching {
                // A provider that returns no stream is reported as a read failure.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("Cannot read the selected file")
                // The limit is 2,097,152 bytes, checked after the whole file has been read into
                // memory.
                if (bytes.size > 2 * 1024 * 1024) throw IllegalStateException("MIDI file is larger than 2 MB")
                // 14 bytes is the size of a standard MIDI header chunk: the MThd id, a 4-byte
                // length and 6 bytes of data. Shorter files, or files that do not begin with MThd,
                // are refused.
                if (bytes.size < 14 ||
                    !(bytes[0] == 'M'.code.toByte() && bytes[1] == 'T'.code.toByte() &&
                        bytes[2] == 'h'.code.toByte() && bytes[3] == 'd'.code.toByte())
                ) {
                    throw IllegalStateException("Only standard MIDI files (.mid) are supported")
                }
                val name = queryDisplayName(uri) ?: "upload.mid"
                // Only a lowercase or uppercase .mid suffix is stripped. "song.mid" becomes
                // "song", and a bare ".mid" becomes blank and then "upload".
                val title = name.removeSuffix(".mid").removeSuffix(".MID")
                    .ifBlank { "upload" }
                hallQueueClient.uploadTrack(title, name, bytes)
            }
            runOnUiThread {
                hallUploading = false
                result.onSuccess {
                    toast(getString(R.string.cloud_hall_upload_done))
                    refreshHallPlayback()
                }
                result.onFailure {
                    // The toast shows the exception message, or an empty detail when the exception
                    // has none.
                    toast(getString(R.string.cloud_hall_upload_failed, it.message ?: ""))
                }
            }
        }
    }

    /**
     * Returns null when the query throws, returns no cursor, lacks a display-name column or has no
     * rows.
     */
    private fun queryDisplayName(uri: Uri): String? = runCatching {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
        }
    }.getOrNull()

    private fun renderMuteButton() {
        hallMuteButton.text = getString(
            if (hallMuted) R.string.cloud_hall_unmute else R.string.cloud_hall_mute
        )
    }

    private fun sendChatMessage() {
        if (AccountRegistrationGate.blockGuest(this)) return
        // Surrounding whitespace is trimmed, and a message that is empty after trimming is dropped
        // silently.
        val text = chatInput.text.toString().trim()
        if (text.isEmpty()) return
        // The input is only cleared on success; on failure the status line says whether the send
        // failed while connected or while still connecting.
        if (social.sendGroup(text)) {
            chatInput.setText("")
            toast(getString(R.string.social_message_sent))
        } else chatStatus.text =
            if (social.isConnected) "Failed to send the message; please try again later" else "The chat room is connecting; please try again later"
    }

    private fun renderPresenceToggle() {
        if (social.isPresenceVisible) {
            chatEnable.text = getString(R.string.social_presence_online)
            chatEnable.setTextColor(getColor(R.color.modern_success))
        } else {
            chatEnable.text = getString(R.string.social_presence_invisible)
            chatEnable.setTextColor(getColor(R.color.modern_text_secondary))
        }
    }

    private fun updateChatAvailability() {
        chatEnable.visibility = View.VISIBLE
        renderPresenceToggle()
        // Status text is only filled in when blank, so text set by the status callback is kept,
        // while the colour always follows the connection state.
        if (chatStatus.text.isNullOrBlank()) {
            chatStatus.text = if (social.isConnected) "Chat room online" else "Connecting to the chat room"
        }
        chatStatus.setTextColor(
            getColor(if (social.isConnected) R.color.modern_success else R.color.modern_warning)
        )
    }

    private fun shareCurrentTrack() {
        if (AccountRegistrationGate.blockGuest(this)) return
        // getOrNull turns a missing selection or an out-of-range play index into null instead of
        // throwing.
        val track = app.state.selectedTracks.getOrNull(app.state.playIndex)
        if (track == null) {
            toast(getString(R.string.track_not_selected))
            return
        }
        // Only the two exact player type strings are mapped; every other value, including unknown
        // ones, is sent as TF.
        val source = when (app.state.playerType) {
            "Phone/Pad" -> "PHONE"
            "USB stick" -> "USB"
            else -> "TF"
        }
        if (social.shareTrack(source, track.first, track.second)) {
            toast(getString(R.string.social_message_sent))
        }
    }

    private fun renderUsers() {
        // The list is rebuilt from scratch on every directory change, so it always mirrors
        // social.apps().
        userList.removeAllViews()
        val apps = social.apps()
        if (apps.isEmpty()) {
            userList.addView(TextView(this).apply {
                text = if (social.isConnected) "Waiting for other apps" else "Connecting"
                textSize = 11f
                setTextColor(getColor(R.color.modern_text_secondary))
                setPadding(8, 8, 8, 8)
            })
            return
        }
        for (socialApp in apps) {
            userList.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_modern_card)
                setPadding(10, 7, 10, 7)
                isClickable = true
                setOnClickListener {
                    // Tapping this app's own entry only shows a toast, since a direct message to
                    // itself would be pointless.
                    if (socialApp.id == social.appId) toast("This is the current app")
                    else showDirectMessageDialog(socialApp)
                }
                addView(TextView(this@CloudMusicHallActivity).apply {
                    text = socialApp.alias
                    textSize = 12f
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    // 在线用户加粗；离线淡显
                    setTextColor(getColor(
                        if (socialApp.appOnline) R.color.modern_text else R.color.modern_text_secondary
                    ))
                    typeface = if (socialApp.appOnline) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                })
                addView(TextView(this@CloudMusicHallActivity).apply {
                    text = socialApp.id
                    textSize = 9f
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setTextColor(getColor(R.color.modern_text_secondary))
                })
                addView(TextView(this@CloudMusicHallActivity).apply {
                    text = getString(if (socialApp.appOnline) R.string.social_online else R.string.social_offline)
                    textSize = 9f
                    maxLines = 1
                    setTextColor(getColor(
                        if (socialApp.appOnline) R.color.modern_success else R.color.modern_text_secondary
                    ))
                })
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 5 })
        }
    }

    private fun showDirectMessageDialog(target: SocialApp) {
        if (AccountRegistrationGate.blockGuest(this)) return
        val input = EditText(this).apply {
            hint = getString(R.string.social_send_hint)
            minLines = 2
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.social_direct_title, target.alias))
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(R.string.social_send) { _, _ ->
                val content = input.text.toString().trim()
                // Blank input is not sent, and a failed send closes the dialog without any
                // message.
                if (content.isNotEmpty() && social.sendDirect(target.id, content)) {
                    toast(getString(R.string.social_message_sent))
                }
            }.show()
    }

    private fun announceGrandPianoIfNeeded() {
        // The notice is posted only while the grand piano sound font is not selected; the second
        // argument is passed along as given.
        if (SoundFontBank.isGrandPianoSelected(this)) return
        social.postSystemNotice(getString(R.string.system_notice_grand_piano), "grand-piano-download")
    }

    private fun renderChat(scrollToBottom: Boolean) {
        // All bubbles are rebuilt from groupMessages each time, so a new message costs a full
        // re-render.
        chatMessages.removeAllViews()
        val messages = social.groupMessages()
        if (messages.isEmpty()) {
            chatMessages.addView(TextView(this).apply {
                text = "No messages yet — say hello"
                gravity = Gravity.CENTER
                setTextColor(getColor(R.color.modern_text_secondary))
                setPadding(12, 24, 12, 24)
            })
            return
        }
        // Bubbles are capped at the screen width minus 180 dp, but at no less than 140 dp. At 1080
        // px and density 3 that gives 1080 - 540 = 540 px; at 720 px and density 3 it gives 180
        // px, which is raised to the 420 px floor.
        val bubbleMax = (resources.displayMetrics.widthPixels - dp(180))
            .coerceAtLeast(dp(140))
        for (message in messages) {
            // A message counts as this app's own when its sender id equals this app's id; own
            // messages align to the end and use the accent background.
            val mine = message.senderId == social.appId
            val notice = message.isSystemNotice
            chatMessages.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = if (mine) Gravity.END else Gravity.START
                setPadding(0, 3, 0, 3)
                addView(TextView(this@CloudMusicHallActivity).apply {
                    text = buildString {
                        append(message.senderAlias)
                        append("  ")
                        append(timeFormat.format(Date(message.timestamp)))
                        append('\n')
                        // System notices always show the local notice string rather than the text
                        // that was sent.
                        append(if (notice) getString(R.string.system_notice_grand_piano) else message.text)
                        if (message.isTrackShare) {
                            append("\n♪ ")
                            append(message.trackTitle)
                            append("  ")
                            append(message.trackSource)
                            // The track number is only shown when it is positive.
                            if (message.trackNumber > 0) append(" #").append(message.trackNumber)
                        }
                    }
                    textSize = 12f
                    maxWidth = bubbleMax
                    setTextColor(getColor(
                        if (notice) R.color.modern_accent else R.color.modern_text
                    ))
                    typeface = if (notice) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    setBackgroundResource(
                        if (mine) R.drawable.bg_modern_accent else R.drawable.bg_modern_soft
                    )
                    setPadding(dp(9), dp(6), dp(9), dp(6))
                    isClickable = true
                    setOnClickListener {
                        // Only system notices react to a tap, opening the store; other bubbles
                        // respond just to long presses.
                        if (notice) {
                            startActivity(Intent(
                                this@CloudMusicHallActivity,
                                CloudStoreActivity::class.java
                            ))
                        }
                    }
                    setOnLongClickListener {
                        showMessageActions(message)
                        true
                    }
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        // Posting defers the scroll until the new children have been laid out, so it reaches the
        // real bottom.
        if (scrollToBottom) chatScroll.post { chatScroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun showMessageActions(message: SocialMessage) {
        AlertDialog.Builder(this)
            .setTitle(R.string.social_message_actions)
            .setItems(arrayOf(getString(R.string.social_translate), getString(R.string.social_copy))) { _, which ->
                val copied = buildString {
                    append(message.text)
                    if (message.isTrackShare) {
                        append("\n${message.trackTitle} ${message.trackSource} #${message.trackNumber}")
                    }
                }
                if (which == 0) {
                    // ACTION_PROCESS_TEXT wrapped in a chooser lets the user pick any installed
                    // app that handles text processing, such as a translator.
                    val intent = Intent(Intent.ACTION_PROCESS_TEXT)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_PROCESS_TEXT, copied)
                    startActivity(Intent.createChooser(intent, getString(R.string.social_translate)))
                } else {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("VelriTra", copied))
                }
            }.setNegativeButton("Cancel", null).show()
    }

    /**
     * Converting to Int truncates the result: 9 dp at density 2.625 gives 23.625, which becomes 23
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
