/*
 * Takes a typed directory name, creates that directory and moves the captured file into it.
 */
package com.velritra.native421

import java.io.File

internal class MovePhoneFileToNamedDirectory(
    private val activity: TrackListActivity,
    private val source: File
) : (String) -> Unit {
    override fun invoke(name: String) {
        val target = PhoneLibraryScanner.createDirectory(name)
        // A null from createDirectory is reported as an existing directory, and the file stays
        // where it is.
        if (target == null) {
            activity.toast(activity.getString(R.string.library_directory_exists))
        } else {
            activity.movePhoneFileTo(source, target)
        }
    }
}
