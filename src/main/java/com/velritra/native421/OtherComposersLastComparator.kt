/*
 * A comparator that ranks one group label last.
 */
package com.velritra.native421

// Orders the "Other composers" group after all other groups.
internal class OtherComposersLastComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // False orders before true, so that label compares greater and all other pairs tie at
        // zero.
        return compareValues(a == "Other composers", b == "Other composers")
    }
}
