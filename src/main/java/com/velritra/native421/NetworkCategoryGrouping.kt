/*
 * Groups strings by themselves, so counting yields a total for each distinct string.
 */
package com.velritra.native421

internal class NetworkCategoryGrouping(
    private val source: Sequence<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
