/*
 * Sorts map entries by Int value, largest first, by swapping the arguments.
 */
package com.velritra.native421

internal class CountDescendingComparator : Comparator<Map.Entry<*, Int>> {
    override fun compare(o: Map.Entry<*, Int>, o1: Map.Entry<*, Int>): Int {
        return compareValues(o1.value, o.value)
    }
}
