/*
 * Shows a shared cloud playback queue and plays its current track on this phone when this device
 * started it. A self-rescheduling poll calls refreshQueue, which loads the queue state on a worker
 * thread and hands it to applyState on the UI thread. applyState stores the state in stateHolder,
 * updates the labels and list, and may call playCloudItem, which downloads the track into the
 * cache and plays it. When a track finishes, completeCurrent advances the queue and refreshes
 * again. The queue buttons act on the checked row through runAction, which also ends in a refresh.
 */
package com.velritra.native421

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class CloudPlaybackActivity : LocalizedActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Single slot holding the latest loaded state; it stays null until the first successful load,
     * and both adapters and selectedItem read the queue from it.
     */
    private val stateHolder = arrayOfNulls<CloudQueueState>(1)
    private lateinit var app: PianoApplication
    private lateinit var queueClient: CloudQueueClient
    private lateinit var status: TextView
    private lateinit var current: TextView
    private lateinit var level: TextView
    private lateinit var list: ListView
    private lateinit var adapter: BaseAdapter
    /**
     * Read and written only on the UI thread, so the poll, the buttons and track completion cannot
     * start overlapping loads.
     */
    private var refreshing: Boolean = false
    private val player by lazy { PhoneMidiAudioPlayer(this) }
    /**
     * Request most recently started from applyState, so a later poll that reports the same current
     * item does not start it again.
     */
    private var lastPlayedRequestId: String = ""
    /**
     * Request whose download or playback is in progress; it is cleared on stop, failure or
     * completion so a new request can start.
     */
    private var playingRequestId: String = ""

    /**
     * Reposts itself after every run, giving a refresh roughly every three seconds while posted; a
     * slow load just makes the following ticks return early from refreshQueue.
     */
    private val poll = object : Runnable {
        override fun run() {
            refreshQueue()
            handler.postDelayed(this, 3_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_playback)
        BottomNavigationBinder.bind(this, BottomNavigationBinder.Tab.CLOUD)
        app = application as PianoApplication
        queueClient = CloudQueueClient(this)
        status = findViewById(R.id.cloud_queue_status)
        current = findViewById(R.id.cloud_queue_current)
        list = findViewById(R.id.cloud_queue_list)
        level = findViewById(R.id.cloud_queue_level)
        adapter = ScrollableQueueAdapter()
        list.adapter = adapter
        findViewById<Button>(R.id.cloud_queue_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.cloud_queue_request).setOnClickListener {
            startActivity(Intent(this, NetworkLibraryActivity::class.java).putExtra(EXTRA_CLOUD_REQUEST, true))
        }
        findViewById<Button>(R.id.cloud_queue_refresh).setOnClickListener { refreshQueue() }
        findViewById<Button>(R.id.cloud_queue_play).setOnClickListener {
            selectedItem()?.let { item -> runAction("Start playback") { queueClient.play(item) } }
        }
        findViewById<Button>(R.id.cloud_queue_first).setOnClickListener {
            selectedItem()?.let { item -> runAction("Move to top") { queueClient.moveFirst(item) } }
        }
        findViewById<Button>(R.id.cloud_queue_delete).setOnClickListener {
            selectedItem()?.let { item -> runAction("Delete") { queueClient.delete(item) } }
        }
        findViewById<Button>(R.id.cloud_queue_next).setOnClickListener {
            // Local playback is stopped before the server is asked to advance, so the old track
            // does not keep sounding while the next item loads.
            player.stop()
            playingRequestId = ""
            runAction("Next track") { queueClient.advance() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps a single poll chain even if onResume runs again before onPause.
        handler.removeCallbacks(poll)
        handler.post(poll)
    }

    override fun onPause() { handler.removeCallbacks(poll); super.onPause() }
    override fun onDestroy() { player.stop(); super.onDestroy() }

    private fun refreshQueue() {
        if (refreshing) return
        refreshing = true
        status.text = "Syncing the cloud playback queue…"
        Thread({
            val result = runCatching { queueClient.loadState() }
            runOnUiThread {
                refreshing = false
                result.onSuccess(::applyState)
                // On failure stateHolder keeps the previous state, so the list and the selection
                // stay usable.
                result.exceptionOrNull()?.let { status.text = "Cloud playback service: ${it.message}" }
            }
        }, "VelriTra-Cloud-Queue").start()
    }

    private fun applyState(state: CloudQueueState) {
        stateHolder[0] = state
        level.text = "My level: ${"★".repeat(state.level)} (level ${state.level})"
        current.text = state.current?.let { item ->
            "Now playing\n${item.title}\n${item.alias} · ${"★".repeat(item.level)}\nID: ${item.userId}"
        } ?: "No cloud track is currently playing"
        status.text = if (state.queue.isEmpty()) {
            "Queue is empty. Tap “Request a song” to add a track"
        } else {
            "Queue: ${state.queue.size} tracks · auto-syncs every 3 seconds"
        }
        current.text = state.current?.let { item ->
            "${item.title}\nRequested by: ${item.alias}\nLocation: ${item.location.ifBlank { "Unknown" }}"
        } ?: "No track available to play"
        status.text = if (state.queue.isEmpty()) {
            "The loop queue is empty; request a song to start playback"
        } else {
            "Loop queue: ${state.queue.size} tracks · restarts from the beginning after the last track"
        }
        // Called after stateHolder has been replaced so the adapter counts and builds rows from
        // the new queue.
        adapter.notifyDataSetChanged()
        // Every phone receives the full cloud queue. Play only on the phone
        // that requested the track; other users still see it in the queue.
        state.current?.let { item ->
            if (state.startedBy == app.social.appId && item.requestId != lastPlayedRequestId) {
                playCloudItem(item)
            }
        } ?: run {
            // When nothing is current, both ids are reset and any local playback is stopped, so a
            // request that becomes current again later will be played afresh.
            lastPlayedRequestId = ""
            if (playingRequestId.isNotBlank()) {
                player.stop()
                playingRequestId = ""
            }
        }
    }

    private fun playCloudItem(item: CloudQueueItem) {
        // Guards against starting the same request twice while its download is still running;
        // lastPlayedRequestId is set before the thread starts so polls during the download do not
        // trigger it again.
        if (playingRequestId == item.requestId) return
        lastPlayedRequestId = item.requestId
        playingRequestId = item.requestId
        status.text = "Loading: ${item.title}"
        Thread({
            val result = runCatching { downloadTrack(item) }
            runOnUiThread {
                result.onSuccess { file ->
                    val started = player.play(
                        path = file.absolutePath,
                        onPrepared = { ms -> status.text = "Cloud playback · ${ms / 1000} seconds" },
                        onFinished = { completeCurrent() },
                        onError = { what, extra ->
                            status.text = "Cloud track playback failed ($what/$extra)"
                            playingRequestId = ""
                        }
                    )
                    // Only playingRequestId is cleared here; lastPlayedRequestId still matches, so
                    // applyState will not retry the same request on the next poll.
                    if (!started) {
                        status.text = "This cloud track cannot be played"
                        playingRequestId = ""
                    }
                }
                result.onFailure {
                    status.text = "Failed to load the cloud track: ${it.message}"
                    playingRequestId = ""
                }
            }
        }, "VelriTra-Cloud-Playback").start()
    }

    private fun downloadTrack(item: CloudQueueItem): File {
        // The cache file name joins requestId and fileName; the canonical path check rejects names
        // that would resolve outside the directory, such as a fileName of "../x", and the
        // resulting exception is caught by runCatching in playCloudItem.
        val directory = File(cacheDir, "cloud-playback").apply { mkdirs() }
        val output = File(directory, "${item.requestId}_${item.fileName}")
        check(output.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
            "Invalid cloud track name"
        }
        // The body is written to a ".part" file and only renamed once the copy has finished, so a
        // broken download never sits under the final name.
        val temporary = File(directory, "${output.name}.part")
        val connection = (URL(queueClient.trackUrl(item)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "VelriTra-Android/1.0")
        }
        // A non-2xx status aborts the download; the message reaches the user as, for example,
        // "Failed to load the cloud track: HTTP 404".
        if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode}").also { connection.disconnect() }
        connection.inputStream.use { input -> temporary.outputStream().use { output -> input.copyTo(output) } }
        // Any older copy is deleted first because File.renameTo may fail when the target already
        // exists.
        if (output.exists()) output.delete()
        check(temporary.renameTo(output)) { "Cannot save the cloud playback cache" }
        return output
    }

    private fun completeCurrent() {
        // An error from advance shows as a toast and the refresh still runs, so the screen follows
        // whatever the server reports; the new current item is then started through applyState.
        playingRequestId = ""
        Thread({
            val result = runCatching { queueClient.advance() }
            runOnUiThread {
                result.onFailure { toast(it.message ?: "Next track failed") }
                refreshQueue()
            }
        }, "VelriTra-Cloud-Next").start()
    }

    private fun selectedItem(): CloudQueueItem? {
        val state = stateHolder[0] ?: return null
        // checkedItemPosition is -1 when no row is checked, and a stale position can exceed a
        // queue that has shrunk; both fall outside indices and produce the toast.
        val position = list.checkedItemPosition
        return if (position in state.queue.indices) state.queue[position] else {
            toast("Please select a track from the queue first")
            null
        }
    }

    /**
     * Runs the server call on a worker thread, shows a failure as a toast using the exception
     * message or "<label> failed", and always refreshes the queue afterwards.
     */
    private fun runAction(label: String, action: () -> Unit) {
        status.text = "$label…"
        Thread({
            val result = runCatching(action)
            runOnUiThread {
                result.onFailure { toast(it.message ?: "$label failed") }
                refreshQueue()
            }
        }, "VelriTra-Cloud-Action").start()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Builds plain TextView rows in code and reuses convertView only when it is already a
     * TextView.
     */
    private inner class QueueAdapter : BaseAdapter() {
        override fun getCount(): Int = stateHolder[0]?.queue?.size ?: 0
        // getCount returns 0 while no state is loaded, so the list does not ask for rows before
        // stateHolder is filled.
        override fun getItem(position: Int): CloudQueueItem = stateHolder[0]!!.queue[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
            val item = getItem(position)
            val view = (convertView as? TextView) ?: TextView(this@CloudPlaybackActivity).apply {
                textSize = 15f
                setTextColor(getColor(R.color.modern_text))
                setPadding(18, 12, 18, 12)
                minHeight = 64
            }
            view.text = "${position + 1}. ${"★".repeat(item.level)} ${item.alias}\nID: ${item.userId}\n${item.title}"
            view.text = "${position + 1}. ${item.title}\nRequested by: ${item.alias}  ·  Location: ${item.location.ifBlank { "Unknown" }}"
            return view
        }
    }

    private inner class ScrollableQueueAdapter : BaseAdapter() {
        override fun getCount(): Int = stateHolder[0]?.queue?.size ?: 0
        override fun getItem(position: Int): CloudQueueItem = stateHolder[0]!!.queue[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
            val item = getItem(position)
            // Recycled rows are reused; inflating with the parent but without attaching lets the
            // ListView apply layout params and add the view itself.
            val view = convertView ?: layoutInflater.inflate(R.layout.item_cloud_queue, parent, false)
            val title = view.findViewById<TextView>(R.id.cloud_queue_row_title)
            val meta = view.findViewById<TextView>(R.id.cloud_queue_row_meta)
            title.text = "${position + 1}. ${item.title}"
            // Mark the title selected so a long title scrolls; a tap goes to the row, which checks it.
            title.isSelected = true
            meta.text = "Requested by: ${item.alias}  ·  Location: ${item.location.ifBlank { "Unknown" }}"
            return view
        }
    }

    /**
     * Passed as true when the request button opens NetworkLibraryActivity.
     */
    companion object { const val EXTRA_CLOUD_REQUEST = "cloudQueueRequest" }
}
