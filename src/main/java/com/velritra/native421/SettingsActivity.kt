/*
 * The app's settings: language, MIDI to FIL, titles, phone output, updates, BLE packets and the
 * SoundFont.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlin.concurrent.thread

/**
 * Every control gets its first value from E4AState.prefs in onCreate, but the checkboxes, spinners
 * and text fields are written back only by save(). The SoundFont actions and the network log
 * buttons take effect at once.
 */
class SettingsActivity : LocalizedActivity() {
    private lateinit var state: E4AState
    private lateinit var language: Spinner
    private lateinit var phoneOutput: Spinner
    private lateinit var soundFontStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_modern)
        // The state comes from the application object, so this screen reads and writes the same
        // E4AState and prefs that the rest of the app uses.
        state = (application as PianoApplication).state
        val prefs = state.prefs
        // Only the spinner position links a label to a stored value, through
        // AppLanguage.selectionIndex and selectionValue. So these five labels must keep the order
        // that those two functions expect.
        language = spinner(R.id.language, listOf(R.string.language_auto, R.string.language_chinese, R.string.language_english, R.string.language_german, R.string.language_japanese).map(::getString))
        language.setSelection(AppLanguage.selectionIndex(prefs))
        phoneOutput = spinner(R.id.phone_output_mode, listOf("Piano", "Phone", "Piano and phone"))
        // The stored string is resolved with two false flags, and the resulting ordinal picks the
        // row. save() maps the row back through PhoneOutputMode.entries, so these three labels
        // must follow that enum's order.
        phoneOutput.setSelection(PhoneOutputPolicy.resolve(prefs.getString(PhoneOutputPolicy.PREFERENCE_KEY, null), false, false).ordinal)
        check(R.id.midi_to_fil).isChecked = MidiTransferSettings.isEnabled(prefs.getString(MidiTransferSettings.PREFERENCE_KEY, null))
        check(R.id.net_show_all_titles).isChecked = NetworkTitleVisibility.showAll(prefs)
        // Both update switches start checked when nothing has been stored yet.
        check(R.id.auto_update).isChecked = prefs.getBoolean(AUTO_UPDATE_KEY, true)
        check(R.id.update_wifi_only).isChecked = prefs.getBoolean(WIFI_ONLY_KEY, true)
        check(R.id.custom_mtu).isChecked = prefs.getBoolean("pack_def", false)
        // The MTU and the interval are kept as trimmed text, not parsed numbers. "244" and "0" are
        // shown when no value has been stored.
        findViewById<EditText>(R.id.mtu).setText(prefs.getString("pack_mtu", "244"))
        check(R.id.custom_interval).isChecked = prefs.getBoolean("inter_def", false)
        findViewById<EditText>(R.id.interval).setText(prefs.getString("pack_inter", "0"))
        soundFontStatus = findViewById(R.id.soundfont_status)
        renderSoundFont()
        findViewById<TextView>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.save).setOnClickListener { save() }
        findViewById<TextView>(R.id.import_soundfont).setOnClickListener {
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                REQUEST_SOUNDFONT,
            )
        }
        findViewById<TextView>(R.id.pick_soundfont).setOnClickListener { pickSoundFont() }
        findViewById<TextView>(R.id.restore_soundfont).setOnClickListener {
            // Removing the key leaves renderSoundFont with a blank path, which fails its check and
            // shows the built-in piano.
            prefs.edit().remove(SoundFontBank.PREFERENCE_KEY).apply()
            renderSoundFont()
            toast(getString(R.string.soundfont_restored))
        }
        findViewById<TextView>(R.id.copy_mqtt_log).setOnClickListener {
            // The clip is set even when the log is empty; only the toast text differs.
            val log = NetworkConfigLog.read(this)
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("VelriTra network log", log))
            toast(if (log.isEmpty()) "The network log is empty" else "Network log copied")
        }
        findViewById<TextView>(R.id.clear_mqtt_log).setOnClickListener {
            NetworkConfigLog.clear(this)
            toast("Network log cleared")
        }
    }

    private fun spinner(id: Int, items: List<String>) = findViewById<Spinner>(id).apply {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items)
    }

    private fun check(id: Int) = findViewById<CheckBox>(id)

    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun save() {
        val midiToFil = check(R.id.midi_to_fil).isChecked
        // commit() writes synchronously, so every value is stored before AppLanguage.apply reads
        // the language from the same prefs.
        state.prefs.edit()
            .putString(AppLanguage.PREFERENCE_KEY, AppLanguage.selectionValue(language.selectedItemPosition))
            .putString(MidiTransferSettings.PREFERENCE_KEY, MidiTransferSettings.storedValue(midiToFil))
            .putBoolean(NetworkTitleVisibility.PREFERENCE_KEY, check(R.id.net_show_all_titles).isChecked)
            .putString(PhoneOutputPolicy.PREFERENCE_KEY, PhoneOutputMode.entries[phoneOutput.selectedItemPosition].storedValue)
            .putBoolean(AUTO_UPDATE_KEY, check(R.id.auto_update).isChecked)
            .putBoolean(WIFI_ONLY_KEY, check(R.id.update_wifi_only).isChecked)
            .putBoolean("pack_def", check(R.id.custom_mtu).isChecked)
            .putString("pack_mtu", text(R.id.mtu))
            .putBoolean("inter_def", check(R.id.custom_interval).isChecked)
            .putString("pack_inter", text(R.id.interval))
            .commit()
        // The in-memory flag is updated together with the stored string, so code that reads
        // state.midiToFil sees the change without reading prefs again.
        state.midiToFil = midiToFil
        toast("Settings saved")
        // Last, as a new locale recreates the screen.
        AppLanguage.apply(state.prefs)
    }

    /** The selected SoundFont's title while it is a trusted file, else the built-in piano. */
    private fun renderSoundFont() {
        val path = state.prefs.getString(SoundFontBank.PREFERENCE_KEY, "").orEmpty()
        val file = File(path)
        // A blank path, a missing file or a failed SoundFontBank.isTrusted check all show the
        // built-in label. The stored path itself is left untouched.
        soundFontStatus.text = if (path.isNotBlank() && file.isFile && SoundFontBank.isTrusted(this, file)) {
            getString(R.string.soundfont_selected, SoundFontBank.displayName(this, file))
        } else {
            getString(R.string.soundfont_builtin)
        }
    }

    /** The trusted SoundFonts in the managed folder, one of which becomes the selection. */
    private fun pickSoundFont() {
        // listFiles() returns null when the folder is missing or unreadable; orEmpty turns that
        // into the "pick a file" toast.
        val files = SoundFontBank.managedRoot().listFiles().orEmpty().filter { it.isFile && SoundFontBank.isTrusted(this, it) }
        if (files.isEmpty()) return toast(getString(R.string.soundfont_pick_file))
        AlertDialog.Builder(this)
            .setTitle(R.string.soundfont_picker_title)
            .setItems(files.map { SoundFontBank.displayName(this, it) }.toTypedArray()) { _, which ->
                state.prefs.edit().putString(SoundFontBank.PREFERENCE_KEY, files[which].absolutePath).apply()
                renderSoundFont()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Cancelled picks, empty results and other request codes are ignored.
        if (requestCode == REQUEST_SOUNDFONT && resultCode == RESULT_OK && uri != null) importSoundFont(uri)
    }

    /**
     * Copies the picked file into the managed folder; only a complete SoundFont that parses is
     * trusted and selected, anything else is deleted again.
     */
    private fun importSoundFont(uri: Uri) {
        // For a last segment "Music/Grand.sf2", substringAfterLast gives "Grand.sf2" and
        // substringBeforeLast gives "Grand". A null or blank result becomes "SoundFont". An
        // existing file with that name is overwritten by the copy.
        val name = (uri.lastPathSegment ?: "SoundFont").substringAfterLast('/').substringBeforeLast('.').ifBlank { "SoundFont" }
        soundFontStatus.text = getString(R.string.soundfont_importing)
        // Copying and parsing run on this worker thread; only the final render and toast go back
        // through runOnUiThread.
        thread(name = "VelriTra-SoundFont-Import") {
            val target = File(SoundFontBank.managedRoot().apply { mkdirs() }, "$name.sf2")
            // Any exception counts as an invalid file through getOrDefault(false). That includes a
            // null stream hitting !!, an I/O error or a parse failure.
            val ok = runCatching {
                contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
                // Both checks must pass: inspect must report the file complete, and parse must
                // yield at least one region.
                SoundFontIntegrity.inspect(target).isComplete && SoundFontBank.parse(target, target.absolutePath).regions.isNotEmpty()
            }.getOrDefault(false)
            if (ok) {
                SoundFontBank.trust(this, target, name)
                // commit() is used here so the path is stored before renderSoundFont reads it on
                // the UI thread.
                state.prefs.edit().putString(SoundFontBank.PREFERENCE_KEY, target.absolutePath).commit()
            } else {
                // A rejected copy is removed so that it does not remain in the managed folder.
                target.delete()
            }
            runOnUiThread {
                renderSoundFont()
                toast(if (ok) getString(R.string.soundfont_imported, name) else getString(R.string.soundfont_invalid))
            }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private companion object {
        // The request code for the document picker; onActivityResult matches it.
        const val REQUEST_SOUNDFONT = 72
        /** AppUpdateManager's keys (private there). */
        const val AUTO_UPDATE_KEY = "自动升级"
        const val WIFI_ONLY_KEY = "仅WiFi下载升级包"
    }
}
