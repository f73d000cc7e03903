/*
 * Orders pairs by their scan result's signal level, strongest first.
 */
package com.velritra.native421

import android.net.wifi.ScanResult

class ScanResultLevelDescending<T> : Comparator<Pair<T, ScanResult>> {
    /**
     * Swapped arguments reverse the order, so -40 sorts before -70.
     */
    override fun compare(a: Pair<T, ScanResult>, b: Pair<T, ScanResult>): Int =
        compareValues(b.second.level, a.second.level)
}
