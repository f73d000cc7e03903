/*
 * Turns a track into the composer name NetworkTrackClassifier derives from its catalog title.
 */
package com.velritra.native421

internal object RenderCategoryRowsPresent : (NetworkLibraryActivity.Track) -> String {
    override fun invoke(track: NetworkLibraryActivity.Track): String = 
                    NetworkTrackClassifier.composerFor(track.asCatalogTrack().title) ?: "Other composers"
    
}
