/*
 * Packs a song number and its source into one int. Bit 0x8000 marks TF, then 0x4000 marks local,
 * then 0x2000 marks net, and they are checked in that order, so a higher flag hides the lower
 * ones. wireNumber keeps TF values whole, gives 0 for local and net values, and masks the others
 * to 15 bits.
 */
package com.velritra.native421

object AlarmToneCodec {
    const val NO_SONG = 0
    const val TF_FLAG = 0x8000
    const val LOCAL_FLAG = 0x4000
    const val NET_FLAG = 0x2000

    /**
     * Turns a zero-based index into a one-based position clamped to 1..0x7FFF; for example, -5
     * gives 1.
     */
    fun usbPosition(zeroBasedIndex: Int): Int = (zeroBasedIndex + 1).coerceIn(1, 0x7FFF)
    fun sourceNumber(encodedNumber: Int): Int = when {
        isLocal(encodedNumber) -> encodedNumber and 0x3FFF
        isNet(encodedNumber) -> encodedNumber and 0x1FFF
        else -> encodedNumber and 0x7FFF
    }
    fun wireNumber(encodedNumber: Int): Int = when {
        // TF values keep their flag bit; for example, tfTrack(5) yields 0x8005 both encoded and on
        // the wire.
        isTf(encodedNumber) -> encodedNumber and 0xFFFF
        isLocal(encodedNumber) || isNet(encodedNumber) -> 0
        else -> encodedNumber and 0x7FFF
    }
    fun isLocal(encodedNumber: Int): Boolean =
        encodedNumber and TF_FLAG == 0 && encodedNumber and LOCAL_FLAG != 0

    fun isNet(encodedNumber: Int): Boolean =
        encodedNumber and TF_FLAG == 0 && encodedNumber and LOCAL_FLAG == 0 && encodedNumber and NET_FLAG != 0

    fun isTf(encodedNumber: Int): Boolean = encodedNumber and TF_FLAG != 0

    /**
     * Keeps only the low 13 bits, so localTrack(0x2001) gives 0x4001.
     */
    fun localTrack(indexOneBased: Int): Int = LOCAL_FLAG or (indexOneBased and 0x1FFF)
    fun netTrack(indexOneBased: Int): Int = NET_FLAG or (indexOneBased and 0x1FFF)
    fun tfTrack(trackNumber: Int): Int = TF_FLAG or (trackNumber and 0x7FFF)
}
