/*
 * Maps a network track to the composer derived from its title.
 */
package com.velritra.native421

internal object TrackComposerSelector : (NetworkCatalog.Track) -> String {
    override fun invoke(p1: NetworkCatalog.Track): String = NetworkTrackClassifier.composerFor(p1.title) ?: "Other composers"
}
