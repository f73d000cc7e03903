/*
 * The track list: browses the TF, USB, phone and network sources, searches and selects tracks,
 * manages the phone library's directories and syncs the piano's TF/USB tables. The helpers written
 * for it (ListRenderStepper, NetworkBatchAppender, the directory handlers, SyncCompleteReset and the
 * matchers and comparators over Item) reach it through the members below.
 */
package com.velritra.native421

import android.os.Handler
import android.os.Looper
import android.widget.BaseAdapter
import android.widget.Toast
import java.io.File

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
    )

    private val app: PianoApplication get() = application as PianoApplication

    internal var listRenderGeneration = 0
    internal val visibleItems = mutableListOf<Item>()
    internal lateinit var adapter: BaseAdapter
    internal val listHandler = Handler(Looper.getMainLooper())
    internal var showingNetworkCatalog = false
    internal var selectedDirectory: String? = null
    internal val selected = linkedSetOf<Int>()
    internal var lastAddedTrackNo = -1

    internal fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** Absolute paths of the selected phone tracks, whose numbers are 1-based library indexes. */
    internal fun selectedPhonePaths(): List<String> =
        app.state.selectedPhoneTracks.mapNotNull { app.state.phoneLibraryPaths.getOrNull(it.first - 1) }

    internal fun render() {
    }

    internal fun resetForNetworkStream() {
    }

    internal fun appendNetworkBatch(batch: List<NetworkCatalog.Track>) {
    }

    internal fun reloadPhoneDirectories() {
    }

    internal fun completePhoneFileMutation(oldPaths: List<String>, remap: Map<String, String>) {
    }

    internal fun movePhoneFileTo(source: File, target: File) {
    }
}
