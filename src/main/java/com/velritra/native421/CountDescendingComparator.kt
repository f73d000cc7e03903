/*
 * Sorts map entries by Int value, largest first, by swapping the arguments.
 */
package com.velritra.native421

internal class CountDescendingComparator : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int {
        return compareValues(b.value, a.value)
    }
}
