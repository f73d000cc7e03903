/*
 * Creates a phone library directory from a typed name, then selects it and reloads the directory
 * listing.
 */
package com.velritra.native421

internal class NewPhoneDirectoryHandler(
    private val activity: TrackListActivity
) : (String) -> Unit {
    override fun invoke(name: String) {
        val created = PhoneLibraryScanner.createDirectory(name)
        // Null means creation failed, so the current selection and listing stay unchanged.
        if (created == null) {
            activity.toast(activity.getString(R.string.library_directory_exists))
        } else {
            activity.selectedDirectory = PhoneLibraryScanner.relativeDirectoryName(created)
            activity.reloadPhoneDirectories()
        }
    }
}
