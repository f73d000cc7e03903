/*
 * Orders items by network sort key, with a numeric fallback.
 */
package com.velritra.native421

internal class PaddedNetworkSortKeyComparator : Comparator<TrackListActivity.Item> {
    override fun compare(a: TrackListActivity.Item, b: TrackListActivity.Item): Int {
        // A blank key falls back to trackNo zero-padded to six digits, so 42 becomes "000042" and
        // numbers order correctly as strings.
        val comparable = if (a.networkSortKey.isBlank()) a.trackNo.toString().padStart(6, '0') else a.networkSortKey
        return compareValues(comparable, if (b.networkSortKey.isBlank()) b.trackNo.toString().padStart(6, '0') else b.networkSortKey)
    }
}
