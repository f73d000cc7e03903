/*
 * Breaks the wrapped comparator's ties by device name; both items must be DeviceProfile or the
 * cast throws.
 */
package com.velritra.native421

class DeviceNameTiebreak<T>(private val wrapped: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = wrapped.compare(a, b)
        if (primary != 0) return primary
        return compareValues((a as DeviceProfile).name, (b as DeviceProfile).name)
    }
}
