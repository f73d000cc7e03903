/*
 * Accepts every item when the filter is null; otherwise only exact directory matches.
 */
package com.velritra.native421

internal class DirectoryMatcher(
    private val directoryFilter: String?
) : (TrackListActivity.Item) -> Boolean {
    override fun invoke(item: TrackListActivity.Item): Boolean =
        directoryFilter == null || item.directory == directoryFilter
}
