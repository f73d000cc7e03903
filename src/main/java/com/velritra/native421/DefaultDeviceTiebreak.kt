/*
 * Wraps a comparator and, on ties, ranks devices that match either default address first.
 */
package com.velritra.native421

class DefaultDeviceTiebreak<T>(private val thenByDescending: Comparator<T>, private val defaultNetwork: String, private val defaultBluetooth: String) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var primary = thenByDescending.compare(a, b)
        // The arguments are swapped so true sorts first, and the address match is case-sensitive.
        if (primary == 0) primary = compareValues((b as DeviceProfile).address == defaultNetwork || b.address == defaultBluetooth, (a as DeviceProfile).address == defaultNetwork || a.address == defaultBluetooth)
        return primary
    }
}
