/*
 * Closed set of outcomes a spoken phrase can map to, so callers can match over every case
 * exhaustively.
 */
package com.velritra.native421

sealed interface VoiceCommand {
    data object Play : VoiceCommand
    data object Pause : VoiceCommand
    data object Stop : VoiceCommand
    data object Next : VoiceCommand
    data object Previous : VoiceCommand
    data object SourceTf : VoiceCommand
    data object SourceUsb : VoiceCommand
    /**
     * Counts from one, as spoken; the parser only produces positive values.
     */
    data class TrackByNumber(val oneBasedIndex: Int) : VoiceCommand
    data class TrackByName(val query: String) : VoiceCommand
    data object Unknown : VoiceCommand
}
