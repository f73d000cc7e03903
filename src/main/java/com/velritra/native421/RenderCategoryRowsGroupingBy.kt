/*
 * Wraps a string sequence as a Grouping keyed by each string itself, so operations such as
 * eachCount tally occurrences per distinct string.
 */
package com.velritra.native421

import kotlin.collections.Grouping
import kotlin.sequences.Sequence

class RenderCategoryRowsGroupingBy(private val source: Sequence<String>) : Grouping<String, String> {
    override fun keyOf(element: String): String = element
    override fun sourceIterator(): Iterator<String> = source.iterator()
}
