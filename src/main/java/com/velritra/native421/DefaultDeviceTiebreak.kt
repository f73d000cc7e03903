/*
 * Wraps a comparator and, on ties, ranks devices that match either default address first.
 */
package com.velritra.native421

class DefaultDeviceTiebreak<T>(private val wrapped: Comparator<T>, private val defaultNetwork: String, private val defaultBluetooth: String) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var primary = wrapped.compare(a, b)
        // The arguments are swapped so true sorts first; addresses match ignoring case.
        if (primary == 0) primary = compareValues((b as DeviceProfile).address.equals(defaultNetwork, true) || b.address.equals(defaultBluetooth, true), (a as DeviceProfile).address.equals(defaultNetwork, true) || a.address.equals(defaultBluetooth, true))
        return primary
    }
}
