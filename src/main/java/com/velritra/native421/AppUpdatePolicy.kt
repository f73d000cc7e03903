/*
 * A nonblank remote hash decides, compared case-insensitively with the installed one (null counts
 * as different); otherwise only a higher remote build number does.
 */
package com.velritra.native421

object AppUpdatePolicy {
    fun updateAvailable(
        installedSha256: String?,
        remoteSha256: String,
        remoteBuild: Long,
        currentBuild: Long
    ): Boolean =
        if (remoteSha256.isNotBlank()) {
            !installedSha256.equals(remoteSha256, ignoreCase = true)
        } else {
            remoteBuild > currentBuild
        }
}
