/*
 * Shows a remote catalog of MIDI tracks, lets the user narrow it by search text, genre and
 * composer, and pick tracks to download into the phone library or send as cloud queue requests.
 * onCreate wires views and listeners and then calls loadCatalog, which fetches and parses the JSON
 * on a worker thread and hands the list to the UI thread. From there filter rebuilds visibleRows
 * and the adapter, and render refreshes the button labels. The selected ids, visibleRows and
 * marqueeTrackId are shared by the listeners, filter and NetworkTrackAdapter, and are changed only
 * on the UI thread.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class NetworkLibraryActivity : LocalizedActivity() {
    /**
     * One catalog entry; translations maps a language code to a localized title for displayTitle,
     * trackCode is null when the catalog gives a blank value, and size is 0 when absent.
     */
    internal data class Track(
        val id: String,
        val title: String,
        val fileName: String,
        val path: String,
        val translations: Map<String, String>,
        val trackCode: String? = null,
        val size: Long = 0
    ){
        /**
         * Converts to NetworkCatalog.Track field by field so the classifier and the shared
         * download helper can take this entry.
         */
        fun asCatalogTrack() = NetworkCatalog.Track(id,title,fileName,path,translations,trackCode,size)
    }

    private lateinit var app: PianoApplication
    private lateinit var adapter: NetworkTrackAdapter
    /**
     * The full catalog as last loaded; it is replaced as a whole on success and never narrowed in
     * place, because filtering always starts from it.
     */
    private val tracks = mutableListOf<Track>()
    /**
     * Matches adapter positions one to one, header rows included with a null track; the click
     * listeners index it by position, so it must be rebuilt together with the adapter contents.
     */
    private val visibleRows = mutableListOf<Row>()
    /**
     * Ids of picked tracks in the order they were picked; they survive filter changes, so a track
     * hidden by the current filter stays selected and is still sent or downloaded.
     */
    private val selected = linkedSetOf<String>()
    private lateinit var listView: ListView
    private lateinit var search: EditText
    private lateinit var status: TextView
    private lateinit var confirm: Button
    private lateinit var cloudRequest: Button
    private var cloudQueueMode = false   // 影子钢琴联机云请求模式：只发请求，不下载/不进模式
    private lateinit var genreRow: HorizontalScrollView
    private lateinit var composerRow: HorizontalScrollView
    private var networkGenre = NetworkTrackClassifier.Genre.ALL
    /**
     * Sentinel for no composer filter; it is compared literally in filter and reset whenever the
     * genre changes.
     */
    private var networkComposer = "__all_composers__"
    /**
     * Id of the last tapped track, whose title scrolls; an empty value matches no track.
     */
    private var marqueeTrackId = ""
    /**
     * Keyed by the catalog title, not by id, and merged into each track while the catalog is
     * parsed.
     */
    private var bundledTranslations: Map<String, Map<String, String>> = emptyMap()

    /**
     * Read on every use so a language change in prefs shows on the next filter or render.
     */
    private val language: String
        get() = AppLanguage.resolvedLanguage(app.state.prefs)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_library)
        BottomNavigationBinder.bind(this, BottomNavigationBinder.Tab.CLOUD)
        app = application as PianoApplication
        cloudQueueMode = intent.getBooleanExtra(EXTRA_CLOUD_REQUEST, false)
        // Loaded before loadCatalog starts, because the worker thread reads this map while
        // building tracks.
        bundledTranslations = loadBundledTranslations()
        listView = findViewById(R.id.network_list)
        search = findViewById(R.id.network_search)
        status = findViewById(R.id.network_status)
        confirm = findViewById(R.id.network_confirm)
        cloudRequest = findViewById(R.id.network_cloud_request)
        genreRow = findViewById(R.id.network_genre_row)
        composerRow = findViewById(R.id.network_composer_row)
        // Picking a genre resets the composer, because the composer list depends on the genre.
        NetworkCategoryBar.render(genreRow, NetworkCategoryBar.genreItems(), networkGenre.name) { key ->
            networkGenre = NetworkTrackClassifier.Genre.valueOf(key)
            networkComposer = "__all_composers__"
            renderCategoryRows()
            filter(search.text.toString())
        }
        // Starts with no composers since no tracks are loaded yet; renderCategoryRows replaces
        // this bar once the catalog arrives.
        NetworkCategoryBar.render(composerRow, NetworkCategoryBar.composerItems(emptyList()), networkComposer) { key ->
            networkComposer = key
            renderCategoryRows()
            filter(search.text.toString())
        }
        findViewById<Button>(R.id.network_back).setOnClickListener { finish() }
        adapter = NetworkTrackAdapter()
        listView.adapter = adapter
        // A tap toggles selection; only adding is gated by the quota, given the current count, and
        // header rows return early because their track is null.
        listView.setOnItemClickListener { _, _, visiblePosition, _ ->
            val track = visibleRows[visiblePosition].track ?: return@setOnItemClickListener
            if (track.id in selected) selected.remove(track.id) else {
                if (NetSelectionQuota.blockedPick(this, selected.size)) return@setOnItemClickListener
                selected.add(track.id)
            }
            // The tapped track becomes the scrolling title even when the tap just deselected it.
            marqueeTrackId = track.id
            render()
        }
        listView.setOnItemLongClickListener { _, _, visiblePosition, _ ->
            val track = visibleRows.getOrNull(visiblePosition)?.track ?: return@setOnItemLongClickListener false
            askSaveToLocal(track)
            true
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every text change refilters the whole catalog.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = filter(s?.toString().orEmpty())
            override fun afterTextChanged(s: Editable?) = Unit
        })
        confirm.setOnClickListener { downloadSelected() }
        cloudRequest.setOnClickListener { requestSelectedInCloudQueue() }
        // 联机模式：隐藏下载按钮，只保留云请求按钮
        if (cloudQueueMode) confirm.visibility = View.GONE
        // Called last so every view and the adapter exist before results are posted back.
        loadCatalog()
    }

    private fun loadCatalog() {
        status.text = getString(R.string.cloud_library_loading)
        // Enabled again only after a successful load; on failure it stays disabled.
        confirm.isEnabled = false
        // Network work runs off the UI thread; runCatching captures any exception, including JSON
        // errors, so one malformed entry fails the whole load.
        Thread({
            runCatching {
                val connection = (URL(CATALOG_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 20_000
                    setRequestProperty("User-Agent", "VelriTra-Android/1.0")
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val array = JSONObject(body).getJSONArray("tracks")
                mutableListOf<Track>().apply {
                    for (index in 0 until array.length()) {
                        val item = array.getJSONObject(index)
                        add(
                            Track(
                                item.getString("id"),
                                item.getString("title"),
                                item.getString("fileName"),
                                item.getString("path"),
                                parseTranslations(item) + bundledTranslations[item.getString("title")].orEmpty(),
                                item.optString("trackCode").takeIf { it.isNotBlank() },
                                item.optLong("size", 0L)
                            )
                        )
                    }
                }
            }.onSuccess { loaded ->
                runOnUiThread {
                    tracks.clear()
                    tracks.addAll(loaded)
                    renderCategoryRows()
                    filter(search.text.toString())
                    // Shows the full catalog size, not the number left after filtering.
                    status.text = getString(R.string.cloud_library_count, tracks.size)
                    confirm.isEnabled = true
                }
            }.onFailure { error ->
                runOnUiThread {
                    // Falls back to a generic network message when the exception carries none.
                    status.text = getString(
                        R.string.cloud_library_load_failed,
                        error.message ?: getString(R.string.cloud_network_error)
                    )
                }
            }
        }, "VelriTra-Network-Library").start()
    }

    /**
     * Re-renders both bars so the highlighted keys match networkGenre and networkComposer; the bar
     * listeners call this again on every pick.
     */
    private fun renderCategoryRows() {
        NetworkCategoryBar.render(genreRow, NetworkCategoryBar.genreItems(), networkGenre.name) { key ->
            networkGenre = NetworkTrackClassifier.Genre.valueOf(key)
            networkComposer = "__all_composers__"
            renderCategoryRows()
            filter(search.text.toString())
        }
        // Composers are counted only for CLASSICAL and ordered by track count, most first: counts
        // A=5, B=2 give [A, B]; tracks with a null composer are left out here.
        val composers = if (networkGenre == NetworkTrackClassifier.Genre.CLASSICAL) {
            val present = tracks.asSequence()
                .map { NetworkTrackClassifier.info(it.asCatalogTrack()).composer }
                .filterNotNull()
            present.groupingBy { it }
                .eachCount()
                .entries
                .sortedByDescending { it.value }
                .map { it.key }
        } else {
            emptyList()
        }
        NetworkCategoryBar.render(composerRow, NetworkCategoryBar.composerItems(composers), networkComposer) { key ->
            networkComposer = key
            renderCategoryRows()
            filter(search.text.toString())
        }
        // The composer bar only applies to classical, so it is hidden for every other genre.
        composerRow.visibility = if (networkGenre == NetworkTrackClassifier.Genre.CLASSICAL) View.VISIBLE else View.GONE
    }

    /**
     * A track stays when all three hold: the query is empty or found in its display title or file
     * name ignoring case, its genre matches unless ALL is chosen, and in CLASSICAL its composer
     * matches unless all composers are chosen.
     */
    private fun filter(query: String) {
        val q = query.trim()
        // Classifies each track once, keyed by the track value, and reuses the result for grouping
        // below.
        val infoById = tracks.associateWith { infoForTrack(it) }
        val filtered = tracks.filter { track ->
            val info = infoById.getValue(track)
            (q.isEmpty() || track.displayTitle(language).contains(q, ignoreCase = true) || track.fileName.contains(q, ignoreCase = true)) &&
                (networkGenre == NetworkTrackClassifier.Genre.ALL || info.genre == networkGenre) &&
                (networkGenre != NetworkTrackClassifier.Genre.CLASSICAL || networkComposer == "__all_composers__" || info.composer == networkComposer)
        }
        // NetworkTitleVisibility.keepVisible narrows the list further using the display title,
        // language and prefs.
        val displayed = NetworkTitleVisibility.keepVisible(
            filtered,
            { it.displayTitle(language) },
            language,
            app.state.prefs
        )
        visibleRows.clear()
        // Grouped headers are built only for classical with all composers; every other view is one
        // flat list.
        if (
            networkGenre == NetworkTrackClassifier.Genre.CLASSICAL &&
            networkComposer == "__all_composers__"
        ) {
            val grouped = LinkedHashMap<String, MutableList<Track>>()
            // Tracks with no composer are collected under "Other composers".
            displayed.forEach { grouped.getOrPut(infoById.getValue(it).composer ?: "Other composers") { mutableListOf() }.add(it) }
            // false sorts before true, so "Other composers" goes last and the rest go
            // alphabetically: keys Other composers, Chopin, Bach give Bach, Chopin, Other
            // composers.
            grouped.keys.sortedWith(compareBy<String> { it == "Other composers" }.thenBy { it }).forEach { composer ->
                val group = grouped.getValue(composer)
                // A header row has a null track and text such as "Bach · 3", the group size.
                visibleRows.add(Row(null, "$composer · ${group.size}"))
                visibleRows.addAll(group.sortedBy { it.displayTitle(language) }.map { Row(it) })
            }
        } else {
            visibleRows.addAll(displayed.sortedBy { it.displayTitle(language) }.map { Row(it) })
        }
        adapter.clear()
        // Adapter strings follow visibleRows exactly, using the header text for header rows.
        adapter.addAll(visibleRows.map { it.track?.displayTitle(language) ?: it.header })
        adapter.notifyDataSetChanged()
        render()
    }

    private fun infoForTrack(track: Track) = NetworkTrackClassifier.info(track.asCatalogTrack())

    private fun render() {
        // Int.MAX_VALUE means no limit and picks the label without a maximum; with 3 selected and
        // a limit of 10 the label gets 3 and 10.
        val limit = NetSelectionQuota.pickerLimit(this)
        confirm.text = if (limit == Int.MAX_VALUE) {
            getString(R.string.cloud_add_selected_unlimited, selected.size)
        } else {
            getString(R.string.cloud_add_selected, selected.size, limit)
        }
        cloudRequest.text = getString(R.string.cloud_queue_request_selected, selected.size)
        adapter.notifyDataSetChanged()
    }

    /**
     * Sends each selected track to CloudQueueClient one after another on a worker thread, without
     * downloading anything.
     */
    private fun requestSelectedInCloudQueue() {
        if (selected.isEmpty()) {
            toast(getString(R.string.cloud_select_first))
            return
        }
        // Filtering the catalog instead of the id set keeps catalog order and drops ids no longer
        // in the catalog.
        val selectedTracks = tracks.filter { it.id in selected }
        confirm.isEnabled = false
        cloudRequest.isEnabled = false
        Thread({
            val client = CloudQueueClient(this)
            var added = 0
            var lastError = ""
            // Each track is tried on its own; a failure only records its message, so lastError
            // holds the latest one.
            selectedTracks.forEachIndexed { index, track ->
                runOnUiThread {
                    status.text = getString(
                        R.string.cloud_queue_adding,
                        index + 1,
                        selectedTracks.size,
                        track.displayTitle(language)
                    )
                }
                try {
                    client.requestTrack(track.id, track.displayTitle(language), track.fileName, track.path)
                    added += 1
                } catch (error: Throwable) {
                    lastError = error.message.orEmpty()
                }
            }
            // Any success shows the count and closes the screen; only when every request failed
            // does the status show the last error. With 3 tracks and 1 success, the toast says 1.
            runOnUiThread {
                cloudRequest.isEnabled = true
                confirm.isEnabled = true
                if (added > 0) {
                    toast(getString(R.string.cloud_queue_added, added))
                    finish()
                } else {
                    status.text = getString(R.string.cloud_queue_add_failed, lastError)
                }
            }
        }, "VelriTra-Cloud-Request").start()
    }

    private fun downloadSelected() {
        // Downloads the selected tracks into the cache, then registers them as selected phone
        // tracks and returns to MainActivity.
        if (selected.isEmpty()) { toast(getString(R.string.cloud_select_first)); return }
        val selectedTracks = tracks.filter { it.id in selected }
        // The quota is given the selected file names and blocks the whole batch from the count it
        // returns.
        val newCount = NetSelectionQuota.newDownloadCount(app, selectedTracks.map { it.fileName })
        if (NetSelectionQuota.blockedDownload(this, newCount)) return
        confirm.isEnabled = false
        Thread({
            val directory = NetworkTrackCache.directory(this)
            // Without a usable cache directory nothing can be saved, so the button is re-enabled
            // and the thread ends.
            if (!directory.isDirectory) {
                runOnUiThread { confirm.isEnabled = true; toast(getString(R.string.cloud_cache_failed)) }
                return@Thread
            }
            val downloadedPaths = mutableListOf<String>()
            selectedTracks.forEachIndexed { index, track ->
                runOnUiThread {
                    status.text = getString(
                        R.string.cloud_loading_track,
                        index + 1,
                        selectedTracks.size,
                        track.displayTitle(language)
                    )
                }
                // Path separators and characters reserved on common file systems become
                // underscores, so "a/b:c.mid" gives "a_b_c.mid"; a blank result falls back to the
                // id plus ".mid".
                val fileName = track.fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                    .ifBlank { track.id + ".mid" }
                val target = File(directory, fileName)
                // Data goes to a ".part" file first so a partial or non-MIDI download never
                // replaces an existing target.
                val temp = File(directory, "$fileName.part")
                val ok = runCatching {
                    val connection = (URL(urlFor(track.path)).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15_000
                        readTimeout = 30_000
                        setRequestProperty("User-Agent", "VelriTra-Android/1.0")
                    }
                    val responseCode = connection.responseCode
                    // A non-2xx status closes the connection and throws inside runCatching, so this
                    // track is skipped and the loop goes on.
                    if (responseCode !in 200..299) connection.disconnect()
                    check(responseCode in 200..299) { "HTTP $responseCode" }
                    connection.inputStream.use { input ->
                        temp.outputStream().use { output -> input.copyTo(output) }
                    }
                    if (!isMidi(temp)) {
                        temp.delete()
                        error("The file is not MIDI")
                    }
                    // The old target is removed first because renameTo can fail when the target
                    // exists.
                    if (target.exists()) target.delete()
                    check(temp.renameTo(target)) { "Could not save the temporary track" }
                    downloadedPaths.add(target.absolutePath)
                }
                // Any failure removes the partial file; failed tracks are simply absent from
                // downloadedPaths.
                if (ok.isFailure) temp.delete()
            }
            runOnUiThread {
                // Reached only when every track failed; a partial success still continues.
                if (downloadedPaths.isEmpty()) {
                    confirm.isEnabled = true
                    status.text = getString(R.string.cloud_load_failed)
                    return@runOnUiThread
                }
                // Rescans cache and local library together; the 1-based positions used below are
                // indexes into this list.
                val paths = NetworkTrackCache.scanWithLocalLibrary(this).map { it.absolutePath }
                NetSelectionQuota.recordDownloads(app, downloadedPaths.map { File(it).name })
                app.state.phoneLibraryPaths = paths
                app.state.playerType = "Phone/Pad"
                // Incremented by one on each successful batch and stored with the player type and
                // the network view.
                val version = app.state.prefs.getLong("曲源选择版本", 0) + 1
                app.state.prefs.edit()
                    .putString("播放器类型", "Phone/Pad")
                    .putString("曲源视图", "NETWORK")
                    .putLong("曲源选择版本", version)
                    .apply()
                // Merge only the tracks downloaded by this action so an earlier selection is not lost.
                val selectedIndexes = app.state.selectedPhoneTracks.map { it.first }.toHashSet()
                downloadedPaths.forEach { path ->
                    val index = paths.indexOf(path) + 1
                    if (index > 0 && selectedIndexes.add(index)) {
                        // The title is found by matching the sanitized catalog file name to the
                        // saved name; a name from the id fallback matches no track and uses the
                        // file name without extension.
                        val title = selectedTracks.firstOrNull {
                            it.fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_") == File(path).name
                        }?.displayTitle(language) ?: File(path).nameWithoutExtension
                        app.state.selectedPhoneTracks.add(index to title)
                        NetSessionStore.remember(app.state.prefs, title)
                    }
                }
                app.state.saveSelectedTracks()
                startActivity(Intent(this, MainActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
                    // stacking a new one.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("showAllAfterNetwork", true)
                    putExtra("networkAddedCount", downloadedPaths.size)
                })
                finish()
            }
        }, "VelriTra-Network-Download").start()
    }

    /**
     * Reads the nested translations object first, then flat title_en, title_de and title_ja keys,
     * which override it for the same language; blank values are skipped.
     */
    private fun parseTranslations(item: JSONObject): Map<String, String> {
        val result = mutableMapOf<String, String>()
        val translations = item.optJSONObject("translations")
        translations?.keys()?.forEach { key ->
            translations.optString(key).takeIf { it.isNotBlank() }?.let { result[key] = it }
        }
        listOf("en", "de", "ja").forEach { key ->
            item.optString("title_$key").takeIf { it.isNotBlank() }?.let { result[key] = it }
        }
        return result
    }

    private fun loadBundledTranslations(): Map<String, Map<String, String>> {
        // A missing asset, bad JSON or missing table all give an empty map, so bundled
        // translations are optional.
        val body = runCatching {
            assets.open("cloud_title_translations.json").bufferedReader().use { it.readText() }
        }.getOrNull() ?: return emptyMap()
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return emptyMap()
        val table = root.optJSONObject("translations") ?: return emptyMap()
        val result = mutableMapOf<String, Map<String, String>>()
        table.keys().forEach { source ->
            val value = table.optJSONObject(source) ?: return@forEach
            val entries = buildMap {
                value.keys().forEach { key ->
                    value.optString(key).takeIf { it.isNotBlank() }?.let { put(key, it) }
                }
            }
            // Titles with no non-blank translation are dropped instead of stored as empty maps.
            if (entries.isNotEmpty()) result[source] = entries
        }
        return result
    }

    /**
     * Falls back to the catalog title when there is no translation for the language or it is
     * blank.
     */
    private fun Track.displayTitle(language: String): String =
        translations[language]?.takeIf { it.isNotBlank() } ?: title

    // 长按曲目：征得说明，确认后把该曲保存到本地播放。
    private fun askSaveToLocal(track: Track) {
        AlertDialog.Builder(this)
            .setTitle(R.string.net_save_to_local)
            .setMessage(R.string.net_save_to_local_message)
            .setNegativeButton(R.string.guest_upgrade_later, null)
            .setPositiveButton(R.string.net_save_confirm) { _, _ -> saveToLocal(track) }
            .show()
    }

    /**
     * Uses the cached copy when present, otherwise downloads through NetworkCatalog, then copies
     * it into the phone library under the name from uniqueTarget.
     */
    private fun saveToLocal(track: Track) {
        val fileName = track.fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { track.id + ".mid" }
        Thread({
            val cacheDir = NetworkTrackCache.directory(this)
            val cached = File(cacheDir, fileName)
            val source = if (cached.isFile) cached
            else NetworkCatalog.download(this, track.asCatalogTrack(), cacheDir)

            if (source == null || !source.isFile) {
                runOnUiThread { toast(getString(R.string.net_save_failed)) }
                return@Thread
            }

            val target = PhoneLibraryScanner.uniqueTarget(PhoneLibraryScanner.root(), fileName)
            // copyTo does not overwrite by default and throws if the target exists; runCatching
            // turns any failure into the failure toast.
            val ok = runCatching { source.copyTo(target) }.isSuccess
            runOnUiThread {
                if (!ok) {
                    toast(getString(R.string.net_save_failed))
                    return@runOnUiThread
                }
                // Rescanned so the new library file appears in phoneLibraryPaths.
                app.state.phoneLibraryPaths =
                    NetworkTrackCache.scanWithLocalLibrary(this).map { it.absolutePath }
                toast(getString(R.string.net_saved_to_local, target.name))
            }
        }, "VelriTra-Net-Save").start()
    }

    /**
     * Files shorter than four bytes are rejected before reading, then the first four bytes must
     * equal "MThd", the standard MIDI file header id.
     */
    private fun isMidi(file: File): Boolean {
        if (file.length() < 4) return false
        val header = ByteArray(4)
        FileInputStream(file).use { it.read(header) }
        return header.contentEquals("MThd".toByteArray(Charsets.US_ASCII))
    }

    /**
     * Each segment is percent-encoded separately so slashes stay separators: "Jazz/My Song.mid"
     * becomes "Jazz/My%20Song.mid".
     */
    private fun urlFor(path: String) =
        BASE_URL + path.split('/').joinToString("/") { Uri.encode(it) }

    private fun toast(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * A row with a null track is a group header showing header; a track row leaves header empty.
     */
    private data class Row(
        val track: Track?,
        val header: String = ""
    )

    /**
     * ArrayAdapter binds the title text, and getView decorates each view from the visibleRows
     * entry at the same position.
     */
    private inner class NetworkTrackAdapter : ArrayAdapter<String>(
        this,
        R.layout.item_network_track,
        R.id.network_track_title,
        mutableListOf()
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val row = visibleRows.getOrNull(position)
            val track = row?.track
            val checkBox = view.findViewById<CheckBox>(R.id.network_track_check)
            // Header rows hide the checkbox and get a bold accent title below.
            checkBox.visibility = if (track == null) View.GONE else View.VISIBLE
            checkBox.isChecked = track != null && track.id in selected
            val titleView = view.findViewById<TextView>(R.id.network_track_title)
            view.findViewById<TextView>(R.id.network_track_size).apply {
                text = track?.size?.let(NetworkCatalog::formatSize).orEmpty()
                // The size label shows only for track rows with non-empty formatted text.
                visibility = if (track != null && text.isNotEmpty()) View.VISIBLE else View.GONE
            }
            titleView.setTypeface(null, if (track == null) Typeface.BOLD else Typeface.NORMAL)
            titleView.setTextColor(view.context.getColor(if (track == null) R.color.modern_accent else R.color.modern_text))
            // 选中某曲后让其标题像灯牌一样滚动,方便读完长标题。marquee 挂在 TextView 而非行布局上;
            // 滚动由 isSelected 驱动,首尾停留后自回起点循环(marqueeRepeatLimit=-1)。
            val scrolling = track != null && track.id == marqueeTrackId
            titleView.ellipsize = if (scrolling) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
            titleView.marqueeRepeatLimit = -1
            titleView.tag = scrolling
            // Cleared first because views are recycled, so a reused view cannot keep scrolling for
            // another row.
            titleView.isSelected = false
            if (scrolling) {
                val title = track?.displayTitle(language)
                // Posted to run after layout; the tag and text check skip it if the view was
                // rebound to another row meanwhile.
                titleView.post { if (titleView.tag == true && titleView.text.toString() == title) titleView.isSelected = true }
            }
            return view
        }
    }

    companion object {
        /**
         * Catalog paths are appended to this base by urlFor.
         */
        private const val BASE_URL = "https://music.example/music-library/music-prince/"
        private const val CATALOG_URL = "https://music.example/music-library/music-prince/catalog.json"
        private const val MAX_SELECTION = 100

        // 影子钢琴联机发起云请求模式：只发请求，不下载、不进播放模式。
        const val EXTRA_CLOUD_REQUEST = "cloudQueueRequest"
    }
}
