/*
 * Returns an item's name unchanged, usable as a key.
 */
package com.velritra.native421

internal object LanguageFilteredName : (TrackListActivity.Item) -> String {
    override fun invoke(item: TrackListActivity.Item): String = item.name
}
