/*
 * Chooses how many download parts run at once: 4, 6 or 8 depending on total size, capped at the
 * part count, and 1 for zero or negative input.
 */
package com.velritra.native421

object DownloadTuning {
    const val PART_SIZE_BYTES: Long = 8L * 1024L * 1024L
    const val MEDIUM_ASSET_BYTES: Long = 64L * 1024L * 1024L
    const val LARGE_ASSET_BYTES: Long = 256L * 1024L * 1024L

    private const val MIB = 1024L * 1024L

    fun partWorkerCount(totalBytes: Long, partCount: Int): Int {
        if (totalBytes <= 0L || partCount <= 0) return 1
        val target = when {
            totalBytes >= LARGE_ASSET_BYTES -> 8
            totalBytes >= MEDIUM_ASSET_BYTES -> 6
            else -> 4
        }
        return target.coerceAtMost(partCount)
    }
}
