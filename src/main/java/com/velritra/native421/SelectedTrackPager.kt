/*
 * Decides whether the track list must scroll to keep the current track visible. Each function
 * returns the new first row, or null when no scroll is needed. Counts below 1 are treated as 1.
 */
package com.velritra.native421

import kotlin.ranges.coerceAtLeast

object SelectedTrackPager {
    const val PAGE_SIZE = 8

    /**
     * Returns the current index as the new first visible row when it lies outside
     * the visible window, or null when no scrolling is needed.
     */
    fun nextPageStart(
        currentIndex: Int,
        firstVisibleIndex: Int,
        visibleCount: Int
    ): Int? {
        val safeVisibleCount = visibleCount.coerceAtLeast(1)
        return currentIndex.takeIf { it !in firstVisibleIndex until firstVisibleIndex + safeVisibleCount }
    }

    /**
     * Returns the current index when it lies outside the page containing
     * `firstVisibleIndex`, or null when it is already on that page.
     */
    fun pageStartForPlayback(
        currentIndex: Int,
        firstVisibleIndex: Int,
        visibleCount: Int = PAGE_SIZE,
        pageSize: Int = PAGE_SIZE
    ): Int? {
        val safePageSize = pageSize.coerceAtLeast(1)
        // Snaps to the start of the page, so firstVisibleIndex 11 with page size 8 gives rows
        // 8–15, and currentIndex 17 is returned.
        val pageStart = (firstVisibleIndex.coerceAtLeast(0) / safePageSize) * safePageSize
        val pageEnd = pageStart + minOf(safePageSize, visibleCount.coerceAtLeast(1))
        return currentIndex.takeIf { it !in pageStart until pageEnd }
    }

    /**
     * With firstVisibleIndex 11 this is true only for index 15.
     */
    fun isLastRowOfPage(currentIndex: Int, firstVisibleIndex: Int): Boolean =
        currentIndex == (firstVisibleIndex.coerceAtLeast(0) / PAGE_SIZE) * PAGE_SIZE + PAGE_SIZE - 1
}
