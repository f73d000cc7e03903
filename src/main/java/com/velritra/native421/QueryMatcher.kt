/*
 * A blank query matches all; otherwise it does a case-insensitive substring match on the raw name
 * or its display title.
 */
package com.velritra.native421

internal class QueryMatcher(
    private val query: String
) : (TrackListActivity.Item) -> Boolean {
    override fun invoke(item: TrackListActivity.Item): Boolean =
        query.isBlank() ||
            item.name.contains(query, true) ||
            TrackTitle.display(item.name).contains(query, true)
}
