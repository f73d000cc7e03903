/*
 * Wraps a comparator and, on ties, ranks the device at currentAddress first, ignoring letter case.
 */
package com.velritra.native421

class CurrentDeviceTiebreak<T>(private val wrapped: Comparator<T>, private val currentAddress: String) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = wrapped.compare(a, b)
        if (primary != 0) return primary
        val currentB = (b as DeviceProfile).address.equals(currentAddress, true)
        val currentA = (a as DeviceProfile).address.equals(currentAddress, true)
        // Passing b before a makes true sort ahead of false.
        return compareValues(currentB, currentA)
    }
}
