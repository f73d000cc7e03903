/*
 * Keeps a capped list of up to 100 track numbers in one fixed IntArray, along with a media total
 * and a current position. The list can be edited in place and turned into receiver frames. Every
 * edit shifts entries so that they stay packed from slots[2] with no gaps. The whole array, header
 * included, goes to GqProtocol.playlist.
 */
package com.velritra.native421

// slots[0] holds the media total, slots[1] the entry count, entries start at slots[2].
class OriginalPlaylist(private var isTf: Boolean) {
    /**
     * Two header slots plus room for exactly 100 entries, which is the limit isFull checks.
     */
    private val slots = IntArray(102)

    val totalTracks: Int
        get() = slots[0]

    val count: Int
        get() = slots[1]

    val isFull: Boolean
        get() = count >= 100

    var currentIndex: Int = -1
        private set

    fun setTfMode(value: Boolean) {
        isTf = value
    }

    fun setMediaTotal(total: Int) {
        slots[0] = total.coerceIn(0, 0xFFFF)
    }

    fun clear() {
        slots.fill(0)
        currentIndex = -1
    }

    fun add(trackNo: Int): Boolean {
        if (isFull || trackNo <= 0) return false
        // count is read before the increment, so the new entry lands just past the last one.
        // Values above 0xFFFF are clamped.
        slots[2 + count] = trackNo.coerceAtMost(0xFFFF)
        slots[1]++
        if (currentIndex < 0) currentIndex = 0
        return true
    }

    fun addAll(trackNumbers: IntArray) {
        // Stops at the first rejected number, such as a non-positive one or one that hits a full
        // list, and drops all later ones.
        trackNumbers.forEach { if (!add(it)) return }
    }

    fun remove(index: Int): Boolean {
        if (index !in 0 until count) return false
        // Shifts the later entries left. Removing index 1 from [5,7,9] gives [5,9], with the freed
        // slot zeroed.
        for (i in index + 1 until count) {
            slots[2 + i - 1] = slots[2 + i]
        }
        slots[2 + count - 1] = 0
        slots[1]--
        if (count == 0) currentIndex = -1 else if (currentIndex >= count) currentIndex = count - 1
        return true
    }

    fun move(from: Int, to: Int): Boolean {
        if (from !in 0 until count || to !in 0 until count || from == to) return false
        val track = slots[2 + from]
        if (from < to) {
            // Moving from 0 to 2 turns [5,7,9] into [7,9,5].
            for (i in from until to) slots[2 + i] = slots[2 + i + 1]
        } else {
            for (i in from downTo to + 1) slots[2 + i] = slots[2 + i - 1]
        }
        slots[2 + to] = track
        // currentIndex only follows the moved entry itself.
        if (currentIndex == from) currentIndex = to
        return true
    }

    fun setCurrent(index: Int): Boolean {
        if (index !in 0 until count) return false
        currentIndex = index
        return true
    }

    fun trackAt(index: Int): Int = if (index in 0 until count) slots[2 + index] else 0

    fun toReceiverPlaylistFrame(): ByteArray = GqProtocol.playlist(isTf, slots)

    fun selectionFrame(index: Int): ByteArray? {
        if (!setCurrent(index)) return null
        // The receiver frame takes a one-based position.
        return GqProtocol.selectUsb(index + 1)
    }
}
