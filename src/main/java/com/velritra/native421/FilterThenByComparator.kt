/*
 * Compares with the base comparator first and breaks its ties by natural string order, so only
 * identical strings compare equal.
 */
package com.velritra.native421

import kotlin.comparisons.compareValues

class FilterThenByComparator(private val base: Comparator<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
    val c = base.compare(a, b)
    return if (c != 0) c else compareValues(a, b)
    }

}
