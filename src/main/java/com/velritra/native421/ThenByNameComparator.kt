/*
 * Wraps a comparator and breaks its ties using natural string order, so items it treats as equal
 * still get a stable alphabetical sequence.
 */
package com.velritra.native421

internal class ThenByNameComparator(
    private val thenBy: Comparator<String>
) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        thenBy.compare(a, b).let { value ->
            if (value == 0) compareValues(a, b) else value
        }
}
