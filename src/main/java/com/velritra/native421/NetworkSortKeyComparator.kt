/*
 * Orders network track items by their sort key in natural string order.
 */
package com.velritra.native421

internal class NetworkSortKeyComparator : Comparator<TrackListActivity.Item> {
    override fun compare(a: TrackListActivity.Item, b: TrackListActivity.Item): Int {
        return compareValues(a.networkSortKey, b.networkSortKey)
    }
}
