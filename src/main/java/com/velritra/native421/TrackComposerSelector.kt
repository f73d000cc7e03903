/*
 * Maps a network track to the composer derived from its title.
 */
package com.velritra.native421

internal object TrackComposerSelector : (NetworkCatalog.Track) -> String {
    override fun invoke(track: NetworkCatalog.Track): String = NetworkTrackClassifier.composerFor(track.title) ?: "Other composers"
}
