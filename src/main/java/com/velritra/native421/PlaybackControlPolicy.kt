/*
 * Converts tempo and transpose slider positions to and from receiver command values, and formats
 * them as signed offsets from their defaults. Every conversion clamps positions to 0..max first,
 * so no command falls outside its range. Tempo and transpose are offered only for FIL and YAMAHA
 * formats or for fil/eseq file names. The object also picks the play-button action and decides
 * which hand controls to show.
 */
package com.velritra.native421

import java.util.Locale

object PlaybackControlPolicy {
    const val TEMPO_PREFERENCE_KEY = "雅马哈速度位置"
    const val TRANSPOSE_PREFERENCE_KEY = "雅马哈变调位置"
    const val TEMPO_MAX_POSITION = 10
    const val TRANSPOSE_MAX_POSITION = 22
    /**
     * Both defaults sit at the midpoints of their ranges: 5 of 0..10 and 11 of 0..22.
     */
    const val TEMPO_DEFAULT_POSITION = 5
    const val TRANSPOSE_DEFAULT_POSITION = 11

    private val yamahaHostExtensions = setOf("fil", "eseq")

    fun supportsYamahaTempoAndTranspose(format: PianoTrackInspector.Format): Boolean =
        format == PianoTrackInspector.Format.FIL || format == PianoTrackInspector.Format.YAMAHA

    /**
     * Only the text after the last dot counts, trimmed and lowercased. For example, " SONG.FIL "
     * qualifies.
     */
    fun supportsYamahaTempoAndTranspose(fileName: String): Boolean =
        fileName.trim().substringAfterLast('.', "").trim().lowercase(Locale.ROOT) in yamahaHostExtensions

    fun normalizeTempoPosition(value: Int): Int = value.coerceIn(0, TEMPO_MAX_POSITION)

    fun normalizeTransposePosition(value: Int): Int = value.coerceIn(0, TRANSPOSE_MAX_POSITION)

    /**
     * Tempo runs inversely. Command 15 is position 0, command 10 is the default 5, and command 5
     * is position 10. Received values outside 5..15 clamp to the nearest end.
     */
    fun tempoPositionFromReceiver(value: Int): Int = (15 - value).coerceIn(0, TEMPO_MAX_POSITION)

    fun tempoCommandFromPosition(position: Int): Int = 15 - normalizeTempoPosition(position)

    /**
     * Transpose commands are the position plus one, so commands 1..23 map to positions 0..22 and
     * the default 11 is command 12.
     */
    fun transposePositionFromReceiver(value: Int): Int = (value - 1).coerceIn(0, TRANSPOSE_MAX_POSITION)

    fun transposeCommandFromPosition(position: Int): Int = normalizeTransposePosition(position) + 1

    /**
     * Position 3 shows "-2", and the default shows "+0".
     */
    fun formatTempo(position: Int): String =
        (normalizeTempoPosition(position) - TEMPO_DEFAULT_POSITION).let { value ->
            if (value >= 0) "+$value" else value.toString()
        }

    fun formatTranspose(position: Int): String =
        (normalizeTransposePosition(position) - TRANSPOSE_DEFAULT_POSITION).let { value ->
            if (value >= 0) "+$value" else value.toString()
        }

    /**
     * Playing takes priority over paused, so a state that is both playing and paused still yields
     * PAUSE.
     */
    fun toggleAction(playing: Boolean, paused: Boolean): ToggleAction = when {
        playing -> ToggleAction.PAUSE
        paused -> ToggleAction.RESUME
        else -> ToggleAction.START
    }

    enum class ToggleAction {
        START,
        RESUME,
        PAUSE
    }

    /**
     * Formats other than FIL and YAMAHA get no hand controls. Null MIDI enables both hands, and
     * unparsable MIDI disables both. Otherwise, left and right follow NoteOn events with velocity
     * above zero on channel 0 and channel 1 respectively.
     */
    fun yamahaHandControls(format: PianoTrackInspector.Format, midi: ByteArray?): YamahaHandControls {
        if (format != PianoTrackInspector.Format.FIL && format != PianoTrackInspector.Format.YAMAHA) {
            return YamahaHandControls(left = false, right = false)
        }
        if (midi == null) {
            return YamahaHandControls(left = true, right = true)
        }
        val song = runCatching { MidiSongParser.parse(midi) }.getOrNull()
            ?: return YamahaHandControls(left = false, right = false)
        val channels = song.events.asSequence()
            .filterIsInstance<MidiSongParser.NoteOn>()
            .filter { it.velocity > 0 }
            .map { it.channel }
            .toSet()
        return YamahaHandControls(left = channels.contains(0), right = channels.contains(1))
    }

    data class YamahaHandControls(
        val left: Boolean,
        val right: Boolean
    ) {
        val any: Boolean get() = left || right
    }
}
