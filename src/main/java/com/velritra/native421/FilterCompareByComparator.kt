/*
 * Sorts strings so that the exact label "Other composers" comes after all others, because false
 * orders before true.
 */
package com.velritra.native421

import kotlin.comparisons.compareValues

class FilterCompareByComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
    val ao = a == "Other composers"
    val bo = b == "Other composers"
    return compareValues(ao, bo)
    }

}
