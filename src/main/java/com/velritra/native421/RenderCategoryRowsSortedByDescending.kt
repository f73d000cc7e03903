/*
 * Orders map entries by Int value, highest first, by comparing b's value before a's.
 */
package com.velritra.native421

import kotlin.comparisons.compareValues

class RenderCategoryRowsSortedByDescending : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
    return compareValues(b.value, a.value)
    }
}
