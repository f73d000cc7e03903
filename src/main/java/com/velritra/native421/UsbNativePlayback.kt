/*
 * Builds the protocol frames for USB playback: single frames for simple controls, and Step lists
 * in which each frame carries the pause in milliseconds meant to follow it.
 */
package com.velritra.native421

object UsbNativePlayback {
    data class Step(
        val frame: ByteArray,
        val pauseAfterMs: Long,
    )

    /**
     * Any running MIDI or USB playback is paused or stopped first. Then the volume is set and
     * queried before the USB mode switch and the volume7 frame at 127. Status is requested last,
     * and only if asked.
     */
    fun modeSwitch(
        midiPlaying: Boolean = false,
        usbPlaying: Boolean = false,
        midiVolume: Int = 0x32,
        requestStatus: Boolean = true,
    ): List<Step> {
        val list = ArrayList<Step>()
        if (midiPlaying) list.add(Step(GqProtocol.pause, 0L))
        if (usbPlaying) list.add(Step(GqProtocol.pdStop, 50L))
        list.add(Step(GqProtocol.volume(midiVolume), 50L))
        list.add(Step(GqProtocol.pdQueryVolume, 150L))
        list.add(Step(GqProtocol.pdModeUsb, 150L))
        list.add(Step(GqProtocol.volume7(127), 200L))
        if (requestStatus) list.add(Step(GqProtocol.requestStatus, 0L))
        return list
    }

    fun selectAndPlay(oneBasedIndex: Int): List<Step> = listOf(
        Step(GqProtocol.selectUsb(oneBasedIndex), pauseAfterMs = 100L),
        Step(GqProtocol.pdPlay, 0L),
    )

    fun play(): ByteArray = GqProtocol.pdPlay
    fun pause(): ByteArray = GqProtocol.pdPause
    fun stop(): ByteArray = GqProtocol.pdStop

    /**
     * With a playlist, the track is chosen by its one-based index; otherwise the relative frame is
     * sent.
     */
    fun next(hasPlaylist: Boolean, oneBasedIndex: Int): ByteArray =
        if (hasPlaylist) GqProtocol.selectUsb(oneBasedIndex) else GqProtocol.pdNext

    fun previous(hasPlaylist: Boolean, oneBasedIndex: Int): ByteArray =
        if (hasPlaylist) GqProtocol.selectUsb(oneBasedIndex) else GqProtocol.pdPrevious

    fun syncRestore(hasPlaylist: Boolean, oneBasedIndex: Int, rawTrackNo: Int): List<Step> = listOf(
        Step(if (hasPlaylist) GqProtocol.selectUsb(oneBasedIndex) else GqProtocol.pdSelect(rawTrackNo), 0L),
        Step(GqProtocol.requestStatus, 0L),
    )
}
