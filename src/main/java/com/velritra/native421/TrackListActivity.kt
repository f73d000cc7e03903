/*
 * The track list: browses the TF, USB, phone and network sources, searches and selects tracks,
 * manages the phone library's directories and syncs the piano's TF/USB tables. The helpers written
 * for it (ListRenderStepper, NetworkBatchAppender, the directory handlers, SyncCompleteReset and the
 * matchers and comparators over Item) reach it through the members below.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Track numbers tie everything together: items, selected, the saved selections and the piano
 * playlist all refer to tracks by them. Phone numbers are 1-based indexes into phoneLibraryPaths,
 * TF numbers come from the synced table, and USB and network numbers are list positions plus one.
 * Each tab refills items, render() filters and sorts them, and confirming saves the picks and
 * returns to MainActivity.
 */
class TrackListActivity : LocalizedActivity() {
    /**
     * One row: the raw display name, its directory (null when there is none), the network sort key
     * ("" off the network) and the track number of its source.
     */
    internal data class Item(
        val name: String,
        val directory: String?,
        val networkSortKey: String,
        val trackNo: Int,
        val path: String? = null,
        val track: NetworkCatalog.Track? = null,
    )

    private val app: PianoApplication get() = application as PianoApplication
    private val state: E4AState get() = app.state
    /**
     * The language is resolved from prefs on every access, so titles and filtering follow the
     * current app language.
     */
    private val language: String get() = AppLanguage.resolvedLanguage(state.prefs)

    /** The listed source: a player type ("TF CARD", "USB stick", "Phone/Pad") or [NETWORK]. */
    private var source = PHONE
    /** Every item of the source; render narrows it into visibleItems. */
    private val items = mutableListOf<Item>()
    private var query = ""
    private var genre = NetworkTrackClassifier.Genre.ALL
    /**
     * The genre and composer filters apply only to the network source. The composer resets to all
     * whenever the genre changes.
     */
    private var composer = NetworkCategoryBar.ALL_COMPOSERS
    /** Ids of network picks held across a stream reset, picked again as their tracks arrive. */
    private val pendingNetworkPicks = mutableSetOf<String>()
    /**
     * This is non-null while a library sync runs. During that time render() leaves the status text
     * to the sync progress, and askSync cancels the sync instead of starting one.
     */
    private var sync: LibrarySyncCoordinator? = null
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var confirm: View

    /**
     * Each render() increments this value and hands the new value to the ListRenderStepper it
     * posts.
     */
    internal var listRenderGeneration = 0
    /**
     * This is the list the adapter shows. render() empties it, and the sorted result goes to the
     * stepper.
     */
    internal val visibleItems = mutableListOf<Item>()
    internal lateinit var adapter: BaseAdapter
    internal val listHandler = Handler(Looper.getMainLooper())
    /**
     * onDestroy clears this flag, and the catalog thread's failure handler checks it before
     * writing a load error into the status.
     */
    internal var showingNetworkCatalog = false
    internal var selectedDirectory: String? = null
    /**
     * A linked set keeps tap order, so confirmSelection saves picks in the order they were made.
     */
    internal val selected = linkedSetOf<Int>()
    /**
     * -1 means no pick; it is reset wherever selected is cleared.
     */
    internal var lastAddedTrackNo = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_VelriTra)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_list_modern)
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)
        confirm = findViewById(R.id.confirm_selection)
        adapter = ItemAdapter()
        val list = findViewById<ListView>(R.id.list)
        list.adapter = adapter
        // getOrNull ignores taps on positions that visibleItems does not hold while it is being
        // refilled.
        list.setOnItemClickListener { _, _, position, _ -> visibleItems.getOrNull(position)?.let { toggle(it) } }
        // Only phone rows carry a path, because reloadPhoneDirectories is the only place that sets
        // it. Other rows return false, so the long press is not consumed.
        list.setOnItemLongClickListener { _, _, position, _ ->
            val path = visibleItems.getOrNull(position)?.path ?: return@setOnItemLongClickListener false
            askMoveTarget(File(path))
            true
        }
        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString()?.trim().orEmpty()
                render()
            }
        })
        SOURCE_TABS.forEach { (id, type) -> findViewById<View>(id).setOnClickListener { showSource(type) } }
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        // This clears only the picks on screen; the saved selection changes only on confirm.
        findViewById<View>(R.id.clear_selection).setOnClickListener {
            selected.clear()
            lastAddedTrackNo = -1
            adapter.notifyDataSetChanged()
            renderSelection()
        }
        confirm.setOnClickListener { confirmSelection() }
        findViewById<View>(R.id.sync_catalog).setOnClickListener { askSync() }
        findViewById<View>(R.id.library_directory_manage).setOnClickListener { manageDirectory() }
        // The first tab follows the last confirmed source; a network confirmation lists the catalog again.
        showSource(when {
            // finishWith stores "NETWORK" here after a confirmation that added downloads. It
            // reopens the network tab only while the player type is a phone source.
            state.prefs.getString("曲源视图", null) == "NETWORK" && SourcePolicy.isPhoneSource(state.playerType) -> NETWORK
            // TF and USB players, which need a library sync, open their own tab.
            SourcePolicy.requiresLibrarySync(state.playerType) -> state.playerType
            else -> PHONE
        })
    }

    override fun onDestroy() {
        showingNetworkCatalog = false
        sync?.release()
        sync = null
        // This drops every pending post on listHandler, including stepper steps, so none runs
        // after the activity is gone.
        listHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    internal fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** Absolute paths of the selected phone tracks, whose numbers are 1-based library indexes. */
    internal fun selectedPhonePaths(): List<String> =
        app.state.selectedPhoneTracks.mapNotNull { app.state.phoneLibraryPaths.getOrNull(it.first - 1) }

    /**
     * Narrows the source's items by directory (phone), query, genre and composer (network) and
     * visible script, sorts them, and hands them to a ListRenderStepper under a new generation.
     */
    internal fun render() {
        // The steps run in a fixed order: the query filter, then the directory filter (phone), the
        // genre and composer filters (network), a NetworkTitleVisibility pass, sorting, and
        // finally a stepped refill.
        val network = source == NETWORK
        var shown = items.filter(QueryMatcher(query))
        if (source == PHONE) shown = shown.filter(DirectoryMatcher(selectedDirectory))
        if (network) {
            // Genre ALL passes every track, and the composer test only narrows CLASSICAL when a
            // composer is chosen. item.track!! holds because appendNetworkBatch sets a track on
            // every network item.
            shown = shown.filter { item ->
                val info = NetworkTrackClassifier.info(item.track!!)
                (genre == NetworkTrackClassifier.Genre.ALL || info.genre == genre) &&
                    (genre != NetworkTrackClassifier.Genre.CLASSICAL || composer == NetworkCategoryBar.ALL_COMPOSERS ||
                        TrackComposerSelector(item.track) == composer)
            }
            shown = NetworkTitleVisibility.keepVisible(shown, LanguageFilteredName, language, state.prefs)
        }
        // Classical network tracks are grouped by composer, through OtherComposersLastComparator
        // with ties broken by name, and then ordered by sort key. Other network tracks use the
        // sort key alone, and the other sources use PaddedNetworkSortKeyComparator.
        val order: Comparator<Item> = when {
            network && genre == NetworkTrackClassifier.Genre.CLASSICAL ->
                compareBy<Item, String>(ThenByNameComparator(OtherComposersLastComparator())) { TrackComposerSelector(it.track!!) }
                    .then(NetworkSortKeyComparator())
            network -> NetworkSortKeyComparator()
            else -> PaddedNetworkSortKeyComparator()
        }
        val filtered = shown.sortedWith(order)
        listRenderGeneration++
        visibleItems.clear()
        // Notifying right after the clear empties the list at once, before the stepper posts
        // anything.
        adapter.notifyDataSetChanged()
        listHandler.post(ListRenderStepper(listRenderGeneration, this, Ref.IntRef(), filtered))
        if (sync == null) {
            // For example, with 120 items of which 30 pass the filters, track_count_filtered gets
            // 30 and 120. With no filtering it gets only the total.
            status.text = if (filtered.size == items.size) getString(R.string.track_count, items.size)
            else getString(R.string.track_count_filtered, filtered.size, items.size)
        }
        renderSelection()
    }

    internal fun resetForNetworkStream() {
        // Track numbers are reassigned on every stream, so picks survive a reset by track id.
        // appendNetworkBatch selects them again as matching ids arrive.
        pendingNetworkPicks += selected.mapNotNull { no -> items.firstOrNull { it.trackNo == no }?.track?.id }
        selected.clear()
        lastAddedTrackNo = -1
        items.clear()
    }

    /**
     * Numbering continues from the current size. With 40 items, a batch of three gets numbers 41,
     * 42 and 43. A pending id is removed once it matches, so a later duplicate of that track is
     * not picked again.
     */
    internal fun appendNetworkBatch(batch: List<NetworkCatalog.Track>) {
        batch.forEach { track ->
            val trackNo = items.size + 1
            items += Item(track.displayTitle(language), null, NetworkTrackClassifier.info(track).sortKey, trackNo, track = track)
            if (pendingNetworkPicks.remove(track.id)) selected += trackNo
        }
        // The composer row counts depend on items, so it is rebuilt before rendering.
        renderCategoryRows()
        render()
    }

    /** Rebuilds the phone items from phoneLibraryPaths and the directory chips, then renders. */
    internal fun reloadPhoneDirectories() {
        if (source != PHONE) return
        // The trailing separator stops a sibling such as "/lib2" from matching the root "/lib" as
        // a prefix.
        val libraryRoot = PhoneLibraryScanner.libraryRoot().canonicalPath + File.separator
        items.clear()
        state.phoneLibraryPaths.forEachIndexed { index, path ->
            val file = File(path)
            // Files outside the library root get no directory, so no directory chip filters them.
            val directory = file.parentFile?.takeIf { (it.canonicalPath + File.separator).startsWith(libraryRoot) }
            // index + 1 makes the track number equal the 1-based library index that
            // selectedPhonePaths and the saved selection use.
            items += Item(file.name, directory?.let(PhoneLibraryScanner::relativeDirectoryName), "", index + 1, path)
        }
        val chips = listOf(ALL_DIRECTORIES to getString(R.string.library_all_directories)) +
            PhoneLibraryScanner.directories().map { PhoneLibraryScanner.relativeDirectoryName(it).let { name -> name to directoryLabel(name) } }
        // Tapping a chip stores null for "all" and rebuilds the items, the chips and the list.
        NetworkCategoryBar.render(findViewById(R.id.library_directory_row), chips, selectedDirectory ?: ALL_DIRECTORIES) { value ->
            selectedDirectory = value.takeIf { it != ALL_DIRECTORIES }
            reloadPhoneDirectories()
        }
        findViewById<TextView>(R.id.library_directory_filter).text =
            selectedDirectory?.let(::directoryLabel) ?: getString(R.string.library_all_directories)
        render()
    }

    /**
     * After files moved or a directory was renamed: rescans the library and carries the saved
     * phone selection and the picks on screen over to the files' new indexes.
     */
    internal fun completePhoneFileMutation(oldPaths: List<String>, remap: Map<String, String>) {
        // Paths are read from the old library before the rescan, because the rescan changes every
        // index.
        val oldLibrary = state.phoneLibraryPaths
        val titles = state.selectedPhoneTracks.associate { oldLibrary.getOrNull(it.first - 1) to it.second }
        val picked = selected.mapNotNull { oldLibrary.getOrNull(it - 1) }
        val lastPath = oldLibrary.getOrNull(lastAddedTrackNo - 1)
        val paths = NetworkTrackCache.scanWithLocalLibrary(this).map { it.absolutePath }
        state.phoneLibraryPaths = paths
        // A moved file is looked up under its new path through remap. indexOf gives -1 for a
        // vanished file, so its number is 0 and it is dropped. A file now at index 4 gets number
        // 5.
        fun newNo(path: String) = paths.indexOf(remap[path] ?: path) + 1
        // Saved titles are kept, and only picks that had no saved title fall back to the file
        // name.
        val rebuilt = oldPaths.mapNotNull { path ->
            newNo(path).takeIf { it > 0 }?.let { it to (titles[path] ?: TrackTitle.display(File(path).name)) }
        }
        state.selectedPhoneTracks.clear()
        state.selectedPhoneTracks += rebuilt
        selected.clear()
        picked.map(::newNo).filter { it > 0 }.forEach { selected += it }
        lastAddedTrackNo = lastPath?.let(::newNo)?.takeIf { it > 0 } ?: -1
        // The rebuilt selection is saved under PHONE before the list is rebuilt from the new
        // paths.
        state.saveSelectedTracks(PHONE)
        reloadPhoneDirectories()
    }

    internal fun movePhoneFileTo(source: File, target: File) {
        val oldPaths = selectedPhonePaths()
        // uniqueTarget picks the destination name inside the target folder. If the rename fails,
        // nothing is rescanned and the selection stays as it was.
        val destination = PhoneLibraryScanner.uniqueTarget(target, source.name)
        if (!source.renameTo(destination)) {
            toast("Could not move ${source.name}")
            return
        }
        completePhoneFileMutation(oldPaths, mapOf(source.absolutePath to destination.absolutePath))
    }

    // ---- sources ----

    /** Lists [type], picking again the tracks of its saved selection that it still holds. */
    private fun showSource(type: String) {
        source = type
        // Switching tabs always drops the picks on screen and any held network ids; the saved
        // selection is left as it is.
        showingNetworkCatalog = type == NETWORK
        selected.clear()
        lastAddedTrackNo = -1
        pendingNetworkPicks.clear()
        SOURCE_TABS.forEach { (id, tabType) ->
            findViewById<TextView>(id).setTextColor(getColor(if (tabType == type) R.color.modern_accent else R.color.modern_text_secondary))
        }
        val phone = type == PHONE
        listOf(R.id.library_directory_row, R.id.library_directory_filter, R.id.library_directory_manage)
            .forEach { findViewById<View>(it).visibility = if (phone) View.VISIBLE else View.GONE }
        findViewById<View>(R.id.library_category_rows).visibility = if (type == NETWORK) View.VISIBLE else View.GONE
        findViewById<View>(R.id.sync_catalog).visibility = if (SourcePolicy.requiresLibrarySync(type)) View.VISIBLE else View.GONE
        items.clear()
        when (type) {
            // The network tab returns here, so its selection starts empty and is not restored from
            // a saved one.
            NETWORK -> return loadNetwork()
            PHONE -> ensurePhoneLibrary()
            else -> loadReceiverItems()
        }
        // Phone picks are checked against library indexes, which are known before the items exist.
        // Other sources are checked against the numbers just loaded.
        val available = AvailableTrackFilter(
            (if (phone) state.phoneLibraryPaths.indices.map { it + 1 } else items.map { it.trackNo }).toHashSet()
        )
        // Saved tracks that the source no longer holds are left out of the selection.
        selected += state.tracksForSource(type).map(TrackNumberOf).filter(available)
        // reloadPhoneDirectories renders by itself, so the phone tab does not call render()
        // directly.
        if (phone) reloadPhoneDirectories() else render()
    }

    /** The saved phone picks are indexes into phoneLibraryPaths, so the first scan keeps them as they are. */
    private fun ensurePhoneLibrary() {
        // The library is scanned only when empty, so indexes saved earlier keep pointing at the
        // same files.
        if (state.phoneLibraryPaths.isEmpty()) {
            state.phoneLibraryPaths = NetworkTrackCache.scanWithLocalLibrary(this).map { it.absolutePath }
        }
    }

    /** The TF files with their folder's name, or the USB stick's files numbered from 1, as last synced. */
    private fun loadReceiverItems() {
        val library = TrackLibrary(state.prefs)
        if (source == "TF CARD") {
            val entries = library.loadTf(state.currentDevice)
            entries.filter { it.isFile }.forEach { entry ->
                val folder = entries.getOrNull(entry.parentIndex - 1)?.takeIf { entry.parentIndex > 0 }?.name
                items += Item(entry.name, folder, "", entry.trackNo)
            }
        } else {
            // USB entries carry no number of their own, so their number is the list position plus
            // one.
            library.loadUsb(state.currentDevice).forEachIndexed { index, name -> items += Item(name, null, "", index + 1) }
        }
    }

    /** The cached catalog at once, then the live one as it streams in. */
    private fun loadNetwork() {
        // The cached catalog goes through appendNetworkBatch, which renders. With no cache, the
        // category rows and an empty list are rendered instead.
        NetworkCatalog.cached(this)?.let { appendNetworkBatch(it) } ?: run { renderCategoryRows(); render() }
        status.text = getString(R.string.cloud_library_loading)
        val appender = NetworkBatchAppender(this, Ref.BooleanRef().apply { element = true })
        Thread({
            try {
                // The catalog streams on a worker thread; an error is reported only if the network
                // tab is still showing.
                NetworkCatalog.loadStreaming(this, appender)
            } catch (e: Exception) {
                runOnUiThread {
                    if (showingNetworkCatalog) {
                        status.text = getString(R.string.cloud_library_load_failed, e.message ?: getString(R.string.cloud_network_error))
                    }
                }
            }
        }, "VelriTra-Track-List-Catalog").start()
    }

    private fun renderCategoryRows() {
        NetworkCategoryBar.render(findViewById(R.id.library_genre_row), NetworkCategoryBar.genreItems(), genre.name) { key ->
            genre = NetworkTrackClassifier.Genre.valueOf(key)
            composer = NetworkCategoryBar.ALL_COMPOSERS
            renderCategoryRows()
            render()
        }
        val classical = genre == NetworkTrackClassifier.Genre.CLASSICAL
        val composers = if (classical) {
            // Composers are taken only from classical tracks and ranked by how many tracks each
            // has.
            val tracks = items.mapNotNull { it.track }.filter { NetworkTrackClassifier.info(it).genre == genre }
            NetworkCategoryGrouping(tracks.asSequence().map(TrackComposerSelector)).eachCount().entries
                .sortedWith(CountDescendingComparator()).map { it.key }
        } else {
            emptyList()
        }
        val row = findViewById<HorizontalScrollView>(R.id.library_composer_row)
        NetworkCategoryBar.render(row, NetworkCategoryBar.composerItems(composers), composer) { key ->
            composer = key
            renderCategoryRows()
            render()
        }
        // The composer row is rebuilt even outside classical, but stays hidden there.
        row.visibility = if (classical) View.VISIBLE else View.GONE
    }

    // ---- selection ----

    private fun toggle(item: Item) {
        // A successful remove means the tap unpicks the track. Otherwise the quota and playlist
        // limits decide whether the pick is added.
        if (!selected.remove(item.trackNo)) {
            if (source == NETWORK && NetSelectionQuota.blockedPick(this, selected.size)) return
            // TF and USB selections become a piano playlist, so they stop at PLAYLIST_LIMIT picks.
            if (SourcePolicy.requiresLibrarySync(source) && selected.size >= PLAYLIST_LIMIT) {
                toast("A playlist holds at most $PLAYLIST_LIMIT tracks")
                return
            }
            selected += item.trackNo
            lastAddedTrackNo = item.trackNo
        }
        adapter.notifyDataSetChanged()
        renderSelection()
    }

    private fun renderSelection() {
        // The network source uses NetSelectionQuota's picker limit, TF and USB use the playlist
        // limit, and the phone source has no limit.
        val limit = when {
            source == NETWORK -> NetSelectionQuota.pickerLimit(this)
            SourcePolicy.requiresLibrarySync(source) -> PLAYLIST_LIMIT
            else -> NetSelectionQuota.UNLIMITED
        }
        findViewById<TextView>(R.id.selected_count).text = if (limit == NetSelectionQuota.UNLIMITED) {
            getString(R.string.library_selected_count_unlimited, selected.size)
        } else {
            getString(R.string.library_selected_count, selected.size, limit)
        }
    }

    /** TF, USB and phone picks become the source's selection; network picks are downloaded first. */
    private fun confirmSelection() {
        if (source == NETWORK) return downloadNetworkPicks()
        // Mapping the numbers keeps the tap order of selected and drops numbers that no current
        // item holds.
        val byNumber = items.associateBy { it.trackNo }
        val picks = selected.mapNotNull { byNumber[it] }.map { it.trackNo to TrackTitle.display(it.name) }
        val tracks = state.tracksForSource(source)
        tracks.clear()
        tracks += picks
        if (SourcePolicy.requiresLibrarySync(source) && app.connection.isConnected) {
            // The slots are built from the source's full item count and the picked numbers. The
            // table goes to the piano only while the connection is up.
            val slots = TrackLibrary.playlistSlots(items.size, picks.map { it.first }.toIntArray())
            app.connection.send(GqProtocol.playlist(source == "TF CARD", slots))
        }
        finishWith(source, picks, lastAddedTrackNo, 0)
    }

    private fun downloadNetworkPicks() {
        val byNumber = items.associateBy { it.trackNo }
        val picks = selected.mapNotNull { byNumber[it]?.track }
        if (picks.isEmpty()) return toast(getString(R.string.cloud_select_first))
        // The quota check counts only downloads that are new by file name.
        if (NetSelectionQuota.blockedDownload(this, NetSelectionQuota.newDownloadCount(app, picks.map { it.fileName }))) return
        ensurePhoneLibrary()
        // Confirm stays disabled until the worker reports back, so the download cannot start
        // twice.
        confirm.isEnabled = false
        status.text = getString(R.string.cloud_loading_track, 1, picks.size, picks.first().displayTitle(language))
        Thread({
            val directory = NetworkTrackCache.directory(this)
            // Tracks are downloaded one after another, and a track whose download returns null
            // drops out.
            val downloaded = picks.mapNotNull { track -> NetworkCatalog.download(this, track, directory)?.let { track to it } }
            runOnUiThread {
                confirm.isEnabled = true
                if (downloaded.isEmpty()) return@runOnUiThread toast(getString(R.string.cloud_load_failed))
                NetSelectionQuota.recordDownloads(app, downloaded.map { it.second.name })
                // The rescan keeps the saved phone picks on their files while the new ones join the library.
                completePhoneFileMutation(selectedPhonePaths(), emptyMap())
                val tracks = state.selectedPhoneTracks
                var last = -1
                downloaded.forEach { (track, file) ->
                    val number = state.phoneLibraryPaths.indexOf(file.absolutePath) + 1
                    if (number > 0 && tracks.none { it.first == number }) {
                        tracks += number to track.displayTitle(language)
                        NetSessionStore.remember(state.prefs, track.displayTitle(language))
                    }
                    // This becomes the last successful download that was found in the library,
                    // even if it was already saved.
                    if (number > 0) last = number
                }
                // tracks is the live saved list, so it holds the earlier phone picks plus the new
                // downloads.
                finishWith(PHONE, tracks, last, downloaded.size)
            }
        }, "VelriTra-Track-List-Download").start()
    }

    /** Saves the selection, makes its source the player's, asks for play after add, and returns to the main screen. */
    private fun finishWith(type: String, tracks: List<Pair<Int, String>>, lastTrackNo: Int, networkAdded: Int) {
        // The selection is saved and the player switched before the prefs update, so state already
        // matches what is stored.
        state.saveSelectedTracks(type)
        state.playerType = type
        val prefs = state.prefs
        prefs.edit()
            .putString("播放器类型", type)
            .putString("曲源视图", if (networkAdded > 0) "NETWORK" else if (type == PHONE) "PHONE" else type)
            .putLong("曲源选择版本", prefs.getLong("曲源选择版本", 0L) + 1)
            .apply()
        // The playback request takes the position in tracks of lastTrackNo, as findLastIndex
        // resolves it.
        AddedTrackPlaybackRequest.request(prefs, AddedTrackPlaybackRequest.findLastIndex(tracks, lastTrackNo))
        startActivity(Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity below this screen
            // instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (networkAdded > 0) {
                putExtra("showAllAfterNetwork", true)
                putExtra("networkAddedCount", networkAdded)
            }
        })
        finish()
    }

    // ---- phone directories ----

    private fun directoryLabel(name: String): String =
        if (name == PhoneLibraryScanner.relativeDirectoryName(PhoneLibraryScanner.libraryRoot())) getString(R.string.library_root_directory) else name

    /** New folder; for a chosen folder other than the library root, rename or delete it too. */
    private fun manageDirectory() {
        val root = PhoneLibraryScanner.libraryRoot()
        // A selection that names the library root is treated as no folder, so the root can never
        // be renamed or deleted.
        val directory = selectedDirectory?.takeIf { it != PhoneLibraryScanner.relativeDirectoryName(root) }?.let { File(root, it) }
        val actions = listOfNotNull(R.string.library_new_directory, directory?.let { R.string.library_rename_directory },
            directory?.let { R.string.library_delete_directory })
        AlertDialog.Builder(this)
            .setTitle(R.string.library_directory_manage)
            .setItems(actions.map { getString(it) }.toTypedArray()) { _, which ->
                when (actions[which]) {
                    // The actions are string ids, so the tapped row is matched by id rather than
                    // by position.
                    R.string.library_new_directory -> askName(R.string.library_new_directory, "", NewPhoneDirectoryHandler(this))
                    R.string.library_rename_directory -> askName(R.string.library_rename_directory, directory!!.name, RenameDirectoryHandler(directory, this))
                    else -> deleteDirectory(directory!!)
                }
            }
            .show()
    }

    private fun deleteDirectory(directory: File) {
        // Only an empty folder is deleted. A failed delete shows the same not-empty message.
        if (!directory.listFiles().isNullOrEmpty() || !directory.delete()) {
            return toast(getString(R.string.library_directory_not_empty))
        }
        selectedDirectory = null
        reloadPhoneDirectories()
    }

    /** A long-pressed phone file goes to a chosen folder or to a new one. */
    private fun askMoveTarget(file: File) {
        // A row past the last folder is the trailing "new folder" entry, which asks for a name
        // before moving.
        val directories = PhoneLibraryScanner.directories()
        val labels = directories.map { directoryLabel(PhoneLibraryScanner.relativeDirectoryName(it)) } +
            ("+ " + getString(R.string.library_new_directory))
        AlertDialog.Builder(this)
            .setTitle(R.string.library_directory_manage)
            .setItems(labels.toTypedArray()) { _, which ->
                directories.getOrNull(which)?.let { movePhoneFileTo(file, it) }
                    ?: askName(R.string.library_new_directory, "", MovePhoneFileToNamedDirectory(this, file))
            }
            .show()
    }

    private fun askName(title: Int, initial: String, onName: (String) -> Unit) {
        val input = EditText(this).apply {
            setHint(R.string.library_directory_name)
            setText(initial)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> onName(input.text.toString()) }
            .show()
    }

    // ---- library sync ----

    /** Offline pianos are told so; otherwise, once confirmed, the source's table is read again; a second tap cancels. */
    private fun askSync() {
        // A tap during a sync cancels it, and no dialog is shown.
        sync?.let { return it.cancel() }
        if (!app.connection.isConnected) return toast(getString(R.string.library_force_sync_offline))
        AlertDialog.Builder(this)
            .setTitle(R.string.library_force_sync_title)
            .setMessage(R.string.library_force_sync_confirm)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.library_force_sync) { _, _ -> beginSync() }
            .show()
    }

    private fun beginSync() {
        // The tab is captured, so completion reloads it only if the user is still on it.
        val type = source
        val coordinator = LibrarySyncCoordinator(this, app.connection, state)
        sync = coordinator
        progress.progress = 0
        progress.visibility = View.VISIBLE
        findViewById<TextView>(R.id.sync_catalog).setText(R.string.common_cancel)
        // Both callbacks come from worker or parser threads.
        coordinator.onChanged = { percent, _, message ->
            runOnUiThread {
                progress.progress = percent
                status.text = "$message $percent%"
            }
        }
        coordinator.onCompleted = { ok, message ->
            runOnUiThread {
                coordinator.release()
                // The identity check stops an older coordinator from clearing a newer sync.
                if (sync === coordinator) sync = null
                progress.visibility = View.GONE
                findViewById<TextView>(R.id.sync_catalog).setText(R.string.library_force_sync)
                // The progress bar and button are reset before this check, so they are restored
                // even while the screen is closing.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (source == type) showSource(type)
                // A cancelled sync ends silently; any other failure shows its message.
                if (ok) SyncCompleteReset(this)() else if (message != LibrarySyncCoordinator.CANCELLED_MESSAGE) toast(message)
            }
        }
        coordinator.begin(type == "TF CARD")
    }

    private inner class ItemAdapter : BaseAdapter() {
        override fun getCount(): Int = visibleItems.size
        override fun getItem(position: Int): Item = visibleItems[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.item_network_track, parent, false)
            val item = visibleItems[position]
            // The checkbox is set on every bind because convertView may come from a row with a
            // different pick.
            view.findViewById<CheckBox>(R.id.network_track_check).isChecked = item.trackNo in selected
            view.findViewById<TextView>(R.id.network_track_title).text = TrackTitle.display(item.name)
            view.findViewById<TextView>(R.id.network_track_size).text =
                item.track?.size?.let(NetworkCatalog::formatSize) ?: item.directory?.let(::directoryLabel).orEmpty()
            return view
        }
    }

    private companion object {
        const val PHONE = "Phone/Pad"
        const val NETWORK = "NETWORK"
        const val ALL_DIRECTORIES = "__all_directories__"
        /**
         * This is the largest TF or USB playlist that toggle() allows.
         */
        const val PLAYLIST_LIMIT = 100
        val SOURCE_TABS = listOf(
            R.id.library_source_tf to "TF CARD", R.id.library_source_usb to "USB stick",
            R.id.library_source_phone to PHONE, R.id.library_source_network to NETWORK,
        )
    }
}
