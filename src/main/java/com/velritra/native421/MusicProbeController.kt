/*
 * Scans the device for music files on a background thread, then lets the user import them into an
 * existing or newly created phone library directory. Control moves from start through
 * worker-thread discovery and a confirm dialog to chooseImportDirectory, optionally
 * promptDirectoryName, then copyProbeFiles. copyProbeFiles runs a second worker and finishes on
 * the UI thread. The same PhoneMusicProbe instance and file list are passed along the whole chain.
 * The optional button is disabled during each background phase and always restored to its idle
 * text afterwards.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

object MusicProbeController {
    @Suppress("DEPRECATION")
    fun start(activity: AppCompatActivity, button: Button? = null, onImported: () -> Unit = {}) {
        // On Android 11 and later without all-files access, this only opens the system grant
        // screen and returns without scanning, so the caller must invoke start again once access
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${activity.packageName}")))
            return
        }
        // Captured before the label is replaced so both the empty and the import paths can restore
        // it.
        val idle = activity.getString(R.string.music_probe)
        button?.isEnabled = false
        button?.text = activity.getString(R.string.music_probe_scanning)
        Thread({
            val probe = PhoneMusicProbe(activity)
            // A throwing discover is treated the same as finding nothing, which ends in the empty
            // toast.
            val files = runCatching { probe.discover() }.getOrDefault(emptyList())
            // Button, toast and dialog work must happen on the main thread, so the worker hands
            // its result back here.
            activity.runOnUiThread {
                button?.isEnabled = true
                button?.text = idle
                if (files.isEmpty()) {
                    Toast.makeText(activity, R.string.music_probe_empty, Toast.LENGTH_SHORT).show()
                } else {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.music_probe)
                        .setMessage(activity.getString(R.string.music_probe_found, files.size))
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Import") { _, _ ->
                            chooseImportDirectory(activity, button, probe, files, idle, onImported)
                        }
                        .show()
                }
            }
        }, "VelriTra-Music-Probe").start()
    }

    private fun chooseImportDirectory(
        activity: AppCompatActivity,
        button: Button?,
        probe: PhoneMusicProbe,
        files: List<File>,
        idle: String,
        onImported: () -> Unit
    ) {
        val directories = PhoneLibraryScanner.directories()
        // Labels share indices with directories, and the appended entry sits at index
        // directories.size. With three directories, for example, which == 3 selects the
        // new-directory entry.
        val labels = directories.map(PhoneLibraryScanner::relativeDirectoryName).toMutableList()
        labels.add("+ ${activity.getString(R.string.library_new_directory)}")
        AlertDialog.Builder(activity)
            .setTitle(R.string.library_directory_manage)
            .setItems(labels.toTypedArray()) { _, which ->
                // The extra last entry creates a new directory
                if (which == directories.size) {
                    promptDirectoryName(activity) { name ->
                        val destination = PhoneLibraryScanner.createDirectory(name)
                        // A null result is reported as an existing directory, and nothing is
                        // copied.
                        if (destination == null) {
                            Toast.makeText(activity, R.string.library_directory_exists, Toast.LENGTH_SHORT).show()
                        } else {
                            copyProbeFiles(activity, button, probe, files, destination, idle, onImported)
                        }
                    }
                } else {
                    copyProbeFiles(activity, button, probe, files, directories[which], idle, onImported)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun promptDirectoryName(activity: AppCompatActivity, action: (String) -> Unit) {
        val input = EditText(activity).apply { setSelectAllOnFocus(true) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.library_new_directory)
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ -> action(input.text.toString()) }
            .show()
    }

    private fun copyProbeFiles(
        activity: AppCompatActivity,
        button: Button?,
        probe: PhoneMusicProbe,
        files: List<File>,
        destination: File,
        idle: String,
        onImported: () -> Unit
    ) {
        // Disabled again for the copy; its text then shows progress until the UI block below
        // restores it.
        button?.isEnabled = false
        Thread({
            // The progress callback runs on the worker thread, so each index/total update is
            // posted to the UI.
            val result = probe.copyToPhoneLibrary(files, destination) { index, total ->
                activity.runOnUiThread {
                    button?.text = activity.getString(R.string.music_probe_copying, index, total)
                }
            }
            activity.runOnUiThread {
                // Requires the activity's application to be PianoApplication, otherwise the cast
                // throws on the UI thread.
                val app = activity.application as PianoApplication
                app.state.apply {
                    playerType = "Phone/Pad"
                    prefs.edit()
                        .putString("播放器类型", "Phone/Pad")
                        .putString("曲源视图", "PHONE_LOCAL")
                        .apply()
                    // Rescans the whole local library so the newly copied files appear in the
                    // list, and the list restarts from index 0.
                    phoneLibraryPaths = NetworkTrackCache.scanWithLocalLibrary(activity).map(File::getAbsolutePath)
                    playIndex = 0
                }
                // Runs after the shared state has been updated, so the callback sees the new
                // library paths.
                onImported()
                button?.isEnabled = true
                button?.text = idle
                Toast.makeText(
                    activity,
                    activity.getString(R.string.music_probe_done, result.copied, result.skipped, result.failed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }, "VelriTra-Music-Import").start()
    }
}
