/*
 * Orders network track items by their sort key in natural string order.
 */
package com.velritra.native421

internal class NetworkSortKeyComparator : Comparator<TrackListActivity.Item> {
    override fun compare(o: TrackListActivity.Item, o1: TrackListActivity.Item): Int {
        return compareValues(o.networkSortKey, o1.networkSortKey)
    }
}
