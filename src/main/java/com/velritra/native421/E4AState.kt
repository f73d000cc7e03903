/*
 * Holds the app's shared playback, selection and receiver state as one lazily created instance
 * backed by a private SharedPreferences file. Phone and Bluetooth track selections are restored
 * from preferences at construction and written back in full by saveSelectedTracks. TF and USB
 * selections live only in memory, and only their sizes are persisted, per device. Setting
 * currentDevice normalizes the address and, when it differs from the last one, clears the previous
 * device's queues, indexes and listings through switchSelectionDevice.
 */
package com.velritra.native421

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide state, created once and held against the application context.
 */
class E4AState private constructor(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Must stay above midiToFil, which reads from it; property initializers run in declaration
     * order, so moving prefs lower would leave it null at that read.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)

    var homeScreen = 0
    var bluetoothConnected = false
    var connected = false
    var pairing = false
    var normalState = false
    var language = 0

    var channelMode = 0
    var selectedLoop = 0
    var tfAllFiles = 0
    var usbAllFiles = 0
    var pdAllFiles = 0
    var allFiles = 0
    var recording = false
    var recordingStarted = false
    var playing = false
    var pdPlaying = false
    var paused = false
    var pdPaused = false
    var playerType = "Phone/Pad"
    val selectedTfTracks = arrayListOf<Pair<Int, String>>()
    val selectedUsbTracks = arrayListOf<Pair<Int, String>>()
    val selectedPhoneTracks = arrayListOf<Pair<Int, String>>()
    val selectedBtTracks = arrayListOf<Pair<Int, String>>()
    var loopMode = 0
    var pdLoopMode = 1
    var deleteIndex = -1
    var playIndex = -1
    var tfPlayIndex = -1
    var pdPlayIndex = -1
    var pdPlayIndex2 = -1

    var receiverVersion = 0
    var receiverInfo = ""
    var receiverFirmware = ""
    var playingMode = "蓝牙"
    var currentDevice = ""
        set(value) {
            // A blank value is stored without switching, so clearing currentDevice keeps the
            // existing queues and the remembered selection address.
            val normalized = MediaSelectionScope.normalize(value)
            field = normalized
            if (normalized.isNotBlank()) {
                switchSelectionDevice(normalized)
            }
        }
    var networkDevice = ""
    var networkRandom = ""
    var bleDeviceName = ""
    var phoneLibraryPaths = emptyList<String>()
    var sendPacketSize = 20
    var sendPacketInterval = 10
    var customPacketSize = false
    var customPacketInterval = false
    var midiToFil = MidiTransferSettings.isEnabled(prefs.getString("MIDI2FIL", null))

    var tfNames = emptyList<String>()
    var tfAttrs = emptyList<Int>()
    var tfTrackNos = IntArray(0)
    var usbNames = emptyList<String>()

    @Volatile var tfAvailable = false
    @Volatile var usbAvailable = false
    @Volatile var librarySyncActive = false
    @Volatile var receiverAlarms = emptyList<AlarmSlot>()
    @Volatile var receiverAlarmsAt = 0L
    @Volatile var receiverTimeText = ""
    @Volatile var receiverTimeAt = 0L

    val receiveBuffer = ByteArrayOutputStream()
    val recordBuffer = ByteArrayOutputStream()
    val sendBusy = AtomicBoolean(false)

    var volume = byteArrayOf(0x00, 0x47, 0x51, 0x56, 0x32)
    var speedFrame = byteArrayOf(0x00, 0x47, 0x51, 0x53, 0x0A)
    var transposeFrame = byteArrayOf(0x00, 0x47, 0x51, 0x46, 0x0C)

    /** Selected tracks for the current [playerType]. */
    val selectedTracks: ArrayList<Pair<Int, String>>
        get() = tracksForSource(playerType)

    /**
     * Any type other than the three listed strings, including "TF CARD", falls through to the TF
     * list.
     */
    fun tracksForSource(type: String): ArrayList<Pair<Int, String>> = when (type) {
        "Phone/Pad" -> selectedPhoneTracks
        "USB stick" -> selectedUsbTracks
        "BT AUDIO" -> selectedBtTracks
        else -> selectedTfTracks
    }

    fun resetReceiveBuffer() {
        receiveBuffer.reset()
    }

    /**
     * Phone and BT lists are always rewritten in full whatever the source. For "TF CARD" or "USB
     * stick" only the queue size is saved, under a per-device key, and any other source saves no
     * count.
     */
    fun saveSelectedTracks(source: String = playerType) {
        prefs.edit()
            .putString("selectedTracksPHONE", encodeTracks(selectedPhoneTracks))
            .putString("selectedTracksBT", encodeTracks(selectedBtTracks))
            .apply()
        when (source) {
            "TF CARD" -> saveSelectedCount(true, selectedTfTracks.size)
            "USB stick" -> saveSelectedCount(false, selectedUsbTracks.size)
        }
    }

    /**
     * Each track becomes number, tab, name, one per line, so (3, "Song") is written as "3\tSong"
     * and loadList splits it back at the first tab.
     */
    private fun encodeTracks(tracks: List<Pair<Int, String>>): String =
        tracks.joinToString("\n") { "${it.first}\t${it.second}" }

    fun cachedSelectedCount(isTf: Boolean): Int =
        prefs.getInt(selectedCountKey(isTf), 0)

    fun saveSelectedCount(isTf: Boolean, count: Int) {
        // With no current device nothing is saved, because the key would carry no device suffix.
        if (currentDevice.isBlank()) return
        prefs.edit().putInt(selectedCountKey(isTf), count.coerceAtLeast(0)).apply()
    }

    /**
     * The key embeds the current device address, so each receiver keeps its own TF and USB counts.
     */
    private fun selectedCountKey(isTf: Boolean) =
        if (isTf) "已点数量TF@$currentDevice" else "已点数量USB@$currentDevice"

    /**
     * When the selected receiver address changes, clears the TF/USB queues,
     * play indexes and cached listings, and remembers the new address.
     */
    fun switchSelectionDevice(address: String) {
        if (address.isBlank()) return
        val normalized = MediaSelectionScope.normalize(address)
        // Re-selecting the same address is a no-op, so setting currentDevice again keeps the
        // queues and indexes.
        if (selectionDeviceAddress == normalized) return
        selectedTfTracks.clear()
        selectedUsbTracks.clear()
        selectionDeviceAddress = normalized
        playIndex = -1
        tfPlayIndex = -1
        pdPlayIndex = -1
        pdPlayIndex2 = -1
        normalState = false
        tfNames = emptyList()
        tfAttrs = emptyList()
        tfTrackNos = IntArray(0)
        usbNames = emptyList()
        prefs.edit().putString("选择曲库设备", normalized).apply()
    }

    /**
     * Starts empty, so the first non-blank device always triggers a full reset.
     */
    private var selectionDeviceAddress = ""

    /**
     * Replaces target's contents. Lines without a tab are skipped, and lines whose text before the
     * first tab is not an integer are dropped, so "7\tIntro" gives (7, "Intro") while "x\tIntro"
     * is ignored.
     */
    private fun loadList(key: String, target: ArrayList<Pair<Int, String>>) {
        target.clear()
        prefs.getString(key, "").orEmpty().lineSequence().filter { '\t' in it }.forEach { line ->
            val parts = line.split('\t', limit = 2)
            parts[0].toIntOrNull()?.let {
                target += it to parts.getOrElse(1) { "" }
            }
        }
    }

    companion object {
        const val HOST_SWITCH_TARGET_KEY = "主机切换目标"
        const val HOST_SWITCH_VERSION_KEY = "主机切换版本"
        const val HOST_SWITCH_STOP_VERSION_KEY = "主机切换停止版本"

        @Volatile private var instance: E4AState? = null

        /**
         * Double-checked locking on the volatile field, so only one instance is built even under
         * concurrent first calls. The application context is passed in so the singleton never
         * holds an Activity.
         */
        fun get(context: Context): E4AState =
            instance ?: synchronized(this) {
                instance ?: E4AState(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Runs after every property initializer above, so the lists and prefs already exist. Only the
     * phone and BT selections are restored here.
     */
    init {
        loadList("selectedTracksPHONE", selectedPhoneTracks)
        loadList("selectedTracksBT", selectedBtTracks)
    }
}
