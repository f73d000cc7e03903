package com.velritra.native421

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MidiToFilConverterTest {
    private fun hex(text: String) = GqProtocol.hex(text.replace(" ", ""))

    private fun midi(events: String): ByteArray {
        val track = hex(events)
        val length = String.format("%08X", track.size)
        return GqProtocol.concat(hex("4D546864 00000006 0000 0001 01E0 4D54726B $length"), track)
    }

    @Test
    fun notesAndTempoBecomeTheFilEventStream() {
        // Tempo 500000 at tick 0, a note held for one quarter (480 ticks), then end of track.
        val fil = MidiToFilConverter.convert(midi("00 FF5103 07A120 00 903C64 8360 803C00 00 FF2F00"))
        val events = fil.copyOfRange(fil.size - 11, fil.size)
        // 480 ticks at 500000 us per quarter become the F4 delay token 77 02 (375 device ticks).
        assertArrayEquals(hex("903C64 F47702 803C00 F200"), events)
        assertEquals((fil.size - 32 - 0x58) and 0xFF, fil[31].toInt() and 0xFF)
    }

    @Test
    fun aTimeSignatureAtTickZeroAndASysExLeaveTheEventsIntact() {
        // No tempo event: the MIDI default of 500000 us per quarter applies.
        val fil = MidiToFilConverter.convert(midi("00 FF5804 04021808 00 F003 7E7FF7 00 903C64 8360 803C00 00 FF2F00"))
        assertArrayEquals(hex("F07E7FF7 903C64 F47702 803C00 F200"), fil.copyOfRange(fil.size - 15, fil.size))
    }

    @Test
    fun filAndPmfThatEndAtTheirLastByteConvertWhole() {
        // The F2 end marker as the last byte still ends the track with FF 2F 00.
        val fromFil = FilToMidiConverter.fromFil(hex("903C64 F302 803C00 F2"), 0)
        assertArrayEquals(hex("00 903C64 02 803C00 00 FF2F00"), fromFil.copyOfRange(29, fromFil.size))
        // The last event, under running status, ends exactly at the end of the data.
        val fromPmf = FilToMidiConverter.fromPmf(hex("0000 903C64 0001 3C00"))
        assertArrayEquals(hex("00 903C64 04 903C00"), fromPmf.copyOfRange(29, fromPmf.size))
    }

    @Test
    fun aRecordingBecomesAMidiFileWithAFourByteTrackLength() {
        val midi = OriginalRecordingAssembler().apply { start() }.appendEndChunk(hex("00903C40 EEB5"))
        assertArrayEquals(hex("4D546864 00000006 0000 0001 01E0 4D54726B 0000000F 00FF510309C360 00903C40 00FF2F00"), midi)
    }

    @Test(expected = IllegalArgumentException::class)
    fun aZeroDivisionIsRejected() {
        MidiToFilConverter.convert(midi("00 FF2F00").also { it[12] = 0; it[13] = 0 })
    }
}
