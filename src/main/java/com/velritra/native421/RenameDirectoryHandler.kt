/*
 * Renames a phone directory to a cleaned name, then remaps the selected file paths inside it to
 * the new location.
 */
package com.velritra.native421

import java.io.File

internal class RenameDirectoryHandler(
    private val directory: File,
    private val activity: TrackListActivity
) : (String) -> Unit {
    override fun invoke(name: String) {
        // Replaces path separators and reserved filename characters with "_", then trims.
        val sanitizedName = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        val target = File(directory.parentFile, sanitizedName)
        // The old paths are captured before renaming, because the remap needs the original
        // locations.
        val oldPaths = activity.selectedPhonePaths()
        // A blank name, an existing target and a failed rename all show the same message.
        if (sanitizedName.isBlank() || target.exists() || !directory.renameTo(target)) {
            activity.toast(activity.getString(R.string.library_directory_exists))
        } else {
            activity.selectedDirectory = PhoneLibraryScanner.relativeDirectoryName(target)
            // The trailing separator stops sibling folders such as "Bach2" from matching "Bach".
            val oldPrefix = directory.absolutePath + File.separator
            val newPrefix = target.absolutePath + File.separator
            activity.completePhoneFileMutation(
                oldPaths,
                oldPaths.associateWith { path -> if (path.startsWith(oldPrefix)) newPrefix + path.removePrefix(oldPrefix) else path }
            )
        }
    }
}
