/*
 * Receives content shared into the app and either forwards share codes or copies shared audio
 * files into a chosen library directory. onCreate first checks the shared text for share codes and
 * hands it to DeviceManagementActivity. Otherwise it collects stream URIs, asks for a target
 * directory through one or two dialogs, then copies each URI on a background thread. importUri
 * reads the provider's name and size, normalizedName cleans the name and adds an extension from
 * the MIME type, and each URI is counted as copied, skipped or failed.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.EditText
import android.widget.Toast
import java.io.File
import java.util.Locale

class ShareImportActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val exchangedText = sharedText()
        // Share codes take priority: if the text contains one, any attached files are ignored.
        if (exchangedText != null && PianoConfigShareCodec.containsShareCode(exchangedText)) {
            startActivity(
                Intent(this, DeviceManagementActivity::class.java)
                    .putExtra("import_share_codes", exchangedText),
            )
            finish()
            return
        }
        val uris = sharedUris()
        // With neither codes nor URIs there is nothing to do, so a short notice is shown and the
        // activity closes.
        if (uris.isEmpty()) {
            Toast.makeText(this, R.string.music_probe_empty, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        chooseDirectory { directory ->
            Thread({
                var copied = 0
                var skipped = 0
                var failed = 0
                for (uri in uris) {
                    when (importUri(uri, directory)) {
                        ImportOutcome.COPIED -> copied++
                        ImportOutcome.SKIPPED -> skipped++
                        ImportOutcome.FAILED -> failed++
                    }
                }
                runOnUiThread {
                    // Rescanned so the imported files appear in phoneLibraryPaths.
                    (application as PianoApplication).state.phoneLibraryPaths =
                        NetworkTrackCache.scanWithLocalLibrary(this).map { it.absolutePath }
                    Toast.makeText(
                        this,
                        getString(R.string.music_probe_done, copied, skipped, failed),
                        Toast.LENGTH_LONG,
                    ).show()
                    finish()
                }
            }, "VelriTra-Share-Import").start()
        }
    }

    /**
     * Gathers URIs from both EXTRA_STREAM and every clipData item; distinct() drops a URI that
     * appears in both, so it is imported once.
     */
    private fun sharedUris(): List<Uri> {
        val result = mutableListOf<Uri>()
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(result::add)
        intent.clipData?.let { clip ->
            for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let(result::add)
        }
        return result.distinct()
    }

    /**
     * Prefers EXTRA_TEXT and falls back to coercing the first clip item to text; returns null when
     * neither exists.
     */
    private fun sharedText(): String? =
        intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.clipData
                ?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)
                ?.coerceToText(this)
                ?.toString()

    private fun chooseDirectory(onSelected: (File) -> Unit) {
        val directories = PhoneLibraryScanner.directories()
        val names = directories
            .map(PhoneLibraryScanner::relativeDirectoryName)
            .toMutableList()
        // The last entry lets the user create a new directory.
        names += "+ ${getString(R.string.library_new_directory)}"
        AlertDialog.Builder(this)
            .setTitle(R.string.library_directory_manage)
            .setItems(names.toTypedArray()) { _, which ->
                if (which == directories.size) {
                    // Choosing the appended entry (which == directories.size) opens the name
                    // prompt. A null result from createDirectory is reported as the directory
                    // already existing, and the import is abandoned.
                    promptDirectoryName { directory ->
                        if (directory == null) {
                            Toast.makeText(
                                this,
                                R.string.library_directory_exists,
                                Toast.LENGTH_SHORT,
                            ).show()
                            finish()
                        } else {
                            onSelected(directory)
                        }
                    }
                } else {
                    // Other indices line up with directories because names was built from it in
                    // the same order.
                    onSelected(directories[which])
                }
            }
            .setNegativeButton("Cancel") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /**
     * Passes the text exactly as typed; whatever PhoneLibraryScanner.createDirectory returns,
     * including null, goes to the callback.
     */
    private fun promptDirectoryName(onSelected: (File?) -> Unit) {
        val input = EditText(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.library_new_directory)
            .setView(input)
            .setNegativeButton("Cancel") { _, _ -> finish() }
            .setPositiveButton("Save") { _, _ ->
                onSelected(PhoneLibraryScanner.createDirectory(input.text.toString()))
            }
            .show()
    }

    /**
     * Any exception from the query or the copy is caught by runCatching and counted as FAILED.
     */
    private fun importUri(uri: Uri, directory: File): ImportOutcome {
        return runCatching {
            var displayName = ""
            // -1 means the provider reported no size, which disables the duplicate check below.
            var expectedSize = -1L
            contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    displayName = if (nameIndex >= 0) cursor.getString(nameIndex).orEmpty() else ""
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) expectedSize = cursor.getLong(sizeIndex)
                }
            }
            val name = normalizedName(displayName, contentResolver.getType(uri))
            // Files whose extension, compared in lower case, is not in
            // PhoneTrackPolicy.supportedExtensions are rejected as FAILED without copying.
            if (name.substringAfterLast('.', "").lowercase(Locale.ROOT) !in PhoneTrackPolicy.supportedExtensions) {
                return ImportOutcome.FAILED
            }
            val existing = File(directory, name)
            // A same-named file with exactly the reported length is treated as already imported.
            // For example, expectedSize 5242880 and existing.length() 5242880 give SKIPPED.
            if (existing.isFile && expectedSize >= 0 && existing.length() == expectedSize) {
                return ImportOutcome.SKIPPED
            }
            // Otherwise the copy is written to the file returned by
            // PhoneLibraryScanner.uniqueTarget rather than straight to the same-named file.
            val target = PhoneLibraryScanner.uniqueTarget(directory, name)
            val input = contentResolver.openInputStream(uri) ?: return ImportOutcome.FAILED
            input.use { source ->
                target.outputStream().use { destination -> source.copyTo(destination) }
            }
            ImportOutcome.COPIED
        }.getOrDefault(ImportOutcome.FAILED)
    }

    /**
     * Replaces characters not allowed in file names with underscores, strips surrounding dots and
     * spaces, and falls back to "shared_music" when nothing is left. Example: " a/b?.. " trims to
     * "a/b?..", becomes "a_b_..", then "a_b_", and with audio/mpeg ends as "a_b_.mp3".
     */
    private fun normalizedName(raw: String, mimeType: String?): String {
        val cleaned = raw.trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .trim('.', ' ')
            .ifBlank { "shared_music" }
        // Any non-blank text after the last dot counts as an extension, so the MIME type is only
        // consulted for names without one.
        if (cleaned.substringAfterLast('.', "").isNotBlank()) return cleaned
        val extension = when (mimeType?.lowercase(Locale.ROOT)) {
            "audio/mpeg" -> "mp3"
            "audio/wav", "audio/x-wav" -> "wav"
            "audio/midi", "audio/x-midi" -> "mid"
            "audio/flac" -> "flac"
            "audio/ogg" -> "ogg"
            "audio/aac" -> "aac"
            "audio/m4a", "audio/mp4" -> "m4a"
            else -> ""
        }
        // An unknown MIME type leaves the name without an extension for importUri's
        // supported-extension check.
        return if (extension.isBlank()) cleaned else "$cleaned.$extension"
    }

    /**
     * One outcome is counted for each shared URI.
     */
    private enum class ImportOutcome { COPIED, SKIPPED, FAILED }
}
