/*
 * Counts the files in synced tables and decides whether that count agrees with the device's
 * reported total.
 */
package com.velritra.native421

object LibrarySyncVerifier {
    fun tfFileCount(attributes: List<Int>): Int = attributes.count { it in 0..3 }
    fun usbFileCount(names: List<String>): Int = names.count { it.isNotBlank() }
    fun expectedCountMatches(actualFiles: Int, receiverTotal: Int): Boolean {
        // A zero or negative total always passes: 12 files match a total of 0 but not a total of
        // 13.
        return receiverTotal <= 0 || actualFiles == receiverTotal
    }
}
