/*
 * Orders items by network sort key, with a numeric fallback.
 */
package com.velritra.native421

internal class PaddedNetworkSortKeyComparator : Comparator<TrackListActivity.Item> {
    override fun compare(o: TrackListActivity.Item, o1: TrackListActivity.Item): Int {
        // A blank key falls back to trackNo zero-padded to six digits, so 42 becomes "000042" and
        // numbers order correctly as strings.
        val comparable = if (o.networkSortKey.isBlank()) o.trackNo.toString().padStart(6, '0') else o.networkSortKey
        return compareValues(comparable, if (o1.networkSortKey.isBlank()) o1.trackNo.toString().padStart(6, '0') else o1.networkSortKey)
    }
}
