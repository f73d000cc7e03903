/*
 * Builds the byte frames of a device command protocol, as fixed constants and as functions that
 * take arguments. Almost every frame starts with the three header bytes 00 47 51, then a command
 * byte and an optional payload. Fixed frames are parsed once from hex text. Frames that take
 * arguments are built by command and concat, and most clamp their inputs first. The object holds
 * no mutable state, so calls can happen in any order.
 */
package com.velritra.native421

import java.util.Calendar
import java.util.Locale

object GqProtocol {
    /**
     * Equals the first three bytes of the hex constants below, so frames built by command match
     * the hex-built ones.
     */
    private val HEADER = byteArrayOf(0, 71, 81)

    // Builds a frame of the 3-byte header, the command code and one byte per argument.
    private fun command(code: Int, vararg args: Int): ByteArray {
        val result = ByteArray(4 + args.size)
        HEADER.copyInto(result)
        result[3] = code.toByte()
        var offset = 4
        // Each argument keeps only its low 8 bits, so 300 is sent as 44 (0x2C) and -1 as 0xFF.
        args.forEach { value -> result[offset++] = (value and 0xff).toByte() }
        return result
    }
    fun hex(value: String): ByteArray {
        // Spaces and line breaks are stripped so long frames can be written in readable groups.
        val normalized = value.replace(" ", "").replace("\r", "").replace("\n", "")
        require(normalized.length % 2 == 0) { "Invalid hex string" }
        // Each pair of digits becomes one byte, so "FF" parses to 255 and is stored as -1. A
        // character that is not a hex digit makes toInt(16) throw.
        return ByteArray(normalized.length / 2) { offset ->
            normalized.substring(offset * 2, offset * 2 + 2).toInt(16).toByte()
        }
    }
    fun ascii(value: String): ByteArray = value.toByteArray(Charsets.US_ASCII)
    /**
     * Joins the parts in argument order into one new array. Empty parts add nothing.
     */
    fun concat(vararg parts: ByteArray): ByteArray {
        val result = ByteArray(parts.sumOf { it.size })
        var offset = 0
        parts.forEach { part ->
            part.copyInto(result, offset)
            offset += part.size
        }
        return result
    }

    /**
     * Each value is a complete frame. chunk512A here holds the same bytes as a call to chunk512A()
     * with its defaults, because 'A' is 0x41.
     */
    val chunk512A = hex("00475141"); val chunk512B = hex("00475142"); val chunk1024 = hex("00475143")
    val queryModel = hex("00475145"); val modeBle = hex("0047514B"); val modeNetwork = hex("0047514D")
    val modeNetworkMac = hex("0047514E"); val outputMerged = hex("00475147"); val outputIndependent = hex("00475148")
    val bleMode = hex("0047514B"); val deviceOnline = hex("0047514D"); val channelBoth = hex("00475144")
    val channelLeft = hex("0047514C"); val channelRight = hex("00475152"); val play = hex("0047514F")
    val pause = hex("00475150"); val stop = hex("00475154"); val recordStart = hex("00475158")
    /**
     * recordEnd is eight bytes: the recordOut frame followed at once by the recordStop frame.
     */
    val recordOut = hex("00475151"); val recordStop = hex("00475155"); val recordEnd = concat(recordOut, recordStop)
    val recordMidi = hex("0047515A"); val syncTf = hex("00475159"); val syncUsb = hex("0047515B")
    val requestStatus = hex("004751CB"); val requestAlarm = hex("004751F2")
    val alarmDelete = hex("004751F4"); val alarmSnooze = hex("004751F5"); val alarmEnd = hex("004751F7"); val alarmBell = hex("004751F8")
    val timezoneSet = hex("0047515F"); val queryDevice = hex("0047516A0000")
    val tfPrevious = hex("004751ED"); val tfNext = hex("004751EC"); val tfLoopAll = hex("004751EE"); val tfShuffle = hex("004751EF"); val tfLoopOne = hex("004751F0")
    /**
     * These frames follow the header and F6 command with a further 7E EF 03 prefix. Some of them,
     * such as pdModeTf, also carry a second header-started frame at the end.
     */
    val pdStop = hex("004751F67EEF03130000"); val pdPlay = hex("004751F67EEF03110000"); val pdPause = hex("004751F67EEF03120000")
    val pdNext = hex("004751F67EEF03140000"); val pdPrevious = hex("004751F67EEF03150000"); val pdSelectConfirm = hex("004751F67EEF03200000")
    val pdModeUsb = hex("004751F67EEF03010000"); val pdModeTf = hex("004751F67EEF03080000004751EB"); val pdMusicMode = hex("004751F67EEF03080000")
    val pdSwitchTf = hex("004751577F004751EB"); val pdModeBluetooth = hex("004751F67EEF03020000"); val pdModeIdle = hex("004751F67EEF03030000")
    /**
     * atBleSend is plain ASCII text ending in CR LF, with no frame header.
     */
    val pdModePhone = hex("004751577F004751F67EEF03080000004751EA"); val pdQueryVolume = hex("004751F67EEF03320000"); val atBleSend = ascii("AT+BLUFISEND=1\r\n")

    fun speed(value: Int) = command('S'.code, value)
    fun transpose(value: Int) = command('F'.code, value)
    fun volume(value: Int) = command('V'.code, value)
    fun volume7(value: Int) = command('W'.code, value)
    /**
     * The volume goes through PlaybackMusicVolumePolicy.normalize, and only its low byte is sent,
     * followed by a zero byte.
     */
    fun pdMusicVolume(value: Int) = concat(
        hex("004751F67EEF0330"),
        byteArrayOf(PlaybackMusicVolumePolicy.normalize(value).toByte(), 0),
    )
    /**
     * When acknowledge is true, 0xF2 is appended after the data bytes, not before them.
     */
    fun chunk512A(data: ByteArray = byteArrayOf(), acknowledge: Boolean = false) =
        concat(command('A'.code), data, if (acknowledge) byteArrayOf(0xF2.toByte()) else byteArrayOf())
    fun chunk512B(data: ByteArray = byteArrayOf(), acknowledge: Boolean = false) =
        concat(command('B'.code), data, if (acknowledge) byteArrayOf(0xF2.toByte()) else byteArrayOf())
    fun chunk1024(data: ByteArray = byteArrayOf(), packetCode: Int = 'C'.code) =
        concat(command(packetCode), data)
    /**
     * A number above 255 is sent as 255, and a negative number is sent as 0.
     */
    fun selectTf(oneBasedNo: Int) = concat(hex("004751CD"), byteArrayOf(oneBasedNo.coerceIn(0, 255).toByte()))
    fun selectUsb(oneBasedNo: Int) = concat(hex("004751CF"), byteArrayOf(oneBasedNo.coerceIn(0, 255).toByte()))
    fun selectCurrentDisplay(oneBasedNo: Int) = concat(hex("004751CD"), byteArrayOf(oneBasedNo.coerceIn(0, 255).toByte()))
    /**
     * Sends the index as two bytes, high byte first, so 300 (0x12C) gives 01 2C.
     */
    fun requestTfEntry(entryIndex: Int) = command('j'.code, entryIndex shr 8 and 0xff, entryIndex and 0xff)
    /**
     * The index is clamped to 1..9, so the key byte runs from 0x21 to 0x29. It is always two hex
     * digits, which keeps the string an even length; for example, pdKey(3) gives key byte 23.
     */
    fun pdKey(oneBasedIndex: Int) = hex("004751F67EEF03${(0x20 + oneBasedIndex.coerceIn(1, 9)).toString(16).uppercase()}0000")
    fun pdToMusicMode(modeCode: Int) = concat(hex("004751F67EEF03080000"), hex("004751"), byteArrayOf(modeCode.toByte()))
    fun pdSelect(oneBasedNo: Int): ByteArray {
        val value = oneBasedNo.coerceIn(0, 0xffff)
        // Big-endian two bytes: 300 is sent as 01 2C, and anything above 65535 is sent as FF FF.
        return concat(hex("004751F67EEF0333"), byteArrayOf((value shr 8 and 0xff).toByte(), (value and 0xff).toByte()))
    }
    /**
     * The index is clamped to 0..2, so the command byte is 92, 93 or 94.
     */
    fun channelSelected(index: Int) = command(92 + index.coerceIn(0, 2))

    // Playlist payload is always 102 big-endian 16-bit entries, zero-padded.
    fun playlist(isTf: Boolean, values: IntArray): ByteArray {
        require(values.size <= 102)
        val data = ByteArray(204)
        // Each value is clamped to 0..65535 before splitting, so 70000 is sent as FF FF. Slots
        // past values.size stay zero.
        values.forEachIndexed { index, value -> val item = value.coerceIn(0, 0xffff); data[index * 2] = (item shr 8).toByte(); data[index * 2 + 1] = item.toByte() }
        // The command byte is 206 for TF and 204 otherwise. The frame is always 208 bytes long.
        return concat(command(if (isTf) 206 else 204), data)
    }
    fun compactPlaylist(isTf: Boolean, selected: IntArray, total: Int): ByteArray {
        require(selected.size <= 100)
        // Slot 0 holds total and slot 1 holds the count, so 100 selected entries fill all 102
        // slots. Total is clamped later by playlist.
        return playlist(isTf, IntArray(102).also { result -> result[0] = total; result[1] = selected.size; selected.copyInto(result, 2) })
    }
    fun dateTime(calendar: Calendar = Calendar.getInstance()): ByteArray {
        // Day of week is sent as Monday = 1 .. Sunday = 7.
        val day = when (val value = calendar.get(Calendar.DAY_OF_WEEK)) { Calendar.SUNDAY -> 7; else -> value - Calendar.MONDAY + 1 }
        // Calendar months start at 0, hence the + 1. The year is reduced to its last two digits,
        // and the whole frame is 11 bytes.
        return command(0xF1, calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), day,
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND))
    }
    /**
     * Only slots 0..9 can be addressed. Larger indexes go to slot 9.
     */
    fun alarmDeleteAt(index: Int) = command(0xF4, index.coerceIn(0, 9))
    fun alarmBellAt(index: Int) = command(0xF8, index.coerceIn(0, 9))
    /**
     * The payload is appended unchanged after the F3 command byte.
     */
    fun alarmFrame(payload: ByteArray) = concat(command(0xF3), payload)
    fun timerFrame(payload: ByteArray) = concat(command(0xF9), payload)
}
