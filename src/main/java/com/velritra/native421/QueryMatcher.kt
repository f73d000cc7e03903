/*
 * A blank query matches all; otherwise it does a case-insensitive substring match on the raw name
 * or its display title.
 */
package com.velritra.native421

internal class QueryMatcher(
    private val query: String
) : (TrackListActivity.Item) -> Boolean {
    override fun invoke(p1: TrackListActivity.Item): Boolean =
        query.isBlank() ||
            p1.name.contains(query, true) ||
            TrackTitle.display(p1.name).contains(query, true)
}
