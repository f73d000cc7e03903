/*
 * Turns per-source (track number, title) lists into SelectedTrackView rows. The source strings
 * match those recognised by SelectedTrackView.sourceTag.
 */
package com.velritra.native421

object SelectedTrackViewFactory {
    fun forSource(
        source: String,
        tracks: List<Pair<Int, String>>
    ): List<SelectedTrackView> = tracks.mapIndexed { index, (trackNumber, title) ->
        SelectedTrackView(source, index, trackNumber, title)
    }

    fun forSourceFiltered(
        source: String,
        tracks: List<Pair<Int, String>>,
        predicate: (Pair<Int, String>) -> Boolean
    ): List<SelectedTrackView> = tracks.mapIndexedNotNull { index, track ->
        val include = predicate(track)
        // Rows keep their index in the unfiltered list, so matches and code still point at the
        // original position after filtering.
        if (!include) null else SelectedTrackView(source, index, track.first, track.second)
    }

    /**
     * Concatenates TF rows, then USB rows, then phone rows. Each phone row gets the tag phoneTag
     * returns for its index, which defaults to "P".
     */
    fun all(
        tfTracks: List<Pair<Int, String>>,
        usbTracks: List<Pair<Int, String>>,
        phoneTracks: List<Pair<Int, String>>,
        phoneTag: (Int) -> String = { "P" }
    ): List<SelectedTrackView> =
        forSource("TF CARD", tfTracks) +
            forSource("USB stick", usbTracks) +
            phoneTracks.mapIndexed { index, (trackNumber, title) ->
                SelectedTrackView(
                    "Phone/Pad",
                    index,
                    trackNumber,
                    title,
                    sourceTagOverride = phoneTag(index)
                )
            }
}
