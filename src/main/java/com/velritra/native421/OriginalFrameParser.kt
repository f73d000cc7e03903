/*
 * Turns a byte stream that arrives in arbitrary chunks into listener callbacks. Bytes are
 * buffered, scanned for frames that start with 7E (then a length byte and an opcode) or with an EE
 * B5 header, and reported as Update snapshots that set only the fields a frame carries. It also
 * drives TF and USB library sync: the begin calls clear the lists and raise flags, entry frames
 * accumulate names, and the end frames either complete the sync or start a recovery loop. That
 * loop requests missing entries one at a time and retries every 5 seconds. All mutable state,
 * including timer callbacks, is guarded by the instance monitor, and listener calls run while it
 * is held.
 */
package com.velritra.native421

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask

/**
 * Every public entry point and timer task locks this instance, so listener callbacks may arrive on
 * the feeding thread or on the timer thread, always under the lock.
 */
internal class OriginalFrameParser(
    private val listener: Listener,
) {
    /**
     * Only the state, progress and completion callbacks must be implemented; the others default to
     * no-ops.
     */
    interface Listener {
        fun onStateChanged(update: Update)
        fun onSyncProgress(changed: Int, total: Int)
        fun onTfSyncCompleted(names: List<String>, attrs: List<Int>, trackNos: IntArray)
        /**
         * entryIndex is 1-based and is always the highest index still missing.
         */
        fun onTfRecoveryRequest(entryIndex: Int) {}
        fun onUsbSyncCompleted(names: List<String>)
        fun onUsbRecoveryRequest(entryIndex: Int) {}
        fun onMidiData(payload: ByteArray) {}
        fun onReceiverPrompt(type: Int) {}
        fun onRecordingFrame(type: Int, payload: ByteArray) {}
    }

    /**
     * Both values are read as big-endian u16 from opcode 0x77 and reported only when both are
     * positive.
     */
    data class TrackDuration(val trackNumber: Int, val durationSeconds: Int)

    /**
     * Every field defaults to null or false, so null means the frame did not carry that value.
     */
    data class Update(
        val currentTrack: Int? = null,
        val playbackTrackNumber: Int? = null,
        val selectedTrackIndex: Int? = null,
        val currentName: String? = null,
        val tfTotal: Int? = null,
        val usbTotal: Int? = null,
        val tfEntryTotal: Int? = null,
        val tfSyncStarted: Boolean = false,
        val usbSyncStarted: Boolean = false,
        val tfSyncEnded: Boolean = false,
        val usbSyncEnded: Boolean = false,
        val mode: Int? = null,
        val receiverPacketSize: Int? = null,
        val pianoVolume: Int? = null,
        val pianoTempo: Int? = null,
        val pianoTranspose: Int? = null,
        val musicVolume: Int? = null,
        val playbackState: Int? = null,
        val elapsedSeconds: Int? = null,
        val trackDuration: TrackDuration? = null,
        val tfInserted: Boolean? = null,
        val usbInserted: Boolean? = null,
        val playlistSlots: IntArray? = null,
        val receiverAlarms: List<AlarmSlot>? = null,
        val receiverTime: IntArray? = null,
        val alarmRinging: Int? = null,
    )

    /**
     * Holds bytes not yet consumed; parse rewrites it with the unconsumed tail after each pass.
     */
    private val input = ByteArrayOutputStream()
    /**
     * Set from opcode 0x36, and used as the denominator of TF progress.
     */
    private var tfTotal = 0
    private var usbTotal = 0
    /**
     * Set from opcode 0x60 only when positive; it bounds the 1..N range searched for missing TF
     * entries.
     */
    private var tfEntryTotal = 0
    private var currentTrack = 0
    private var currentName = ""
    /**
     * tfNames, tfAttrs and tfIndexes are parallel: position i in each describes the same received
     * entry.
     */
    private val tfNames = ArrayList<String>()
    private val tfAttrs = ArrayList<Int>()
    private val tfIndexes = ArrayList<Int>()
    private var tfSyncing = false
    private val usbNames = ArrayList<String>()
    private var usbSyncing = false
    /**
     * Entries obtained during recovery, keyed by 1-based entry index; they override sync entries
     * with the same index in finishTfSync.
     */
    private val tfRecovered = HashMap<Int, Pair<String, Int>>()
    /**
     * Rebuilt in ascending order, and the last element is requested first, so recovery walks from
     * the highest missing index down.
     */
    private val tfMissingIndexes = ArrayList<Int>()
    private var tfRecovering = false
    /**
     * Incremented on each request and on reset or finish; a pending retry fires only if the
     * generation it captured still matches.
     */
    private var tfRecoveryGeneration = 0
    /**
     * Raised when a recovery request is sent and cleared once an entry is accepted for it.
     */
    private var waitingForRecoveryName = false
    private val usbMissingIndexes = ArrayList<Int>()
    private var usbRecovering = false
    private var usbRecoveryGeneration = 0
    /**
     * A daemon timer, so it does not keep the JVM alive; its single thread runs every retry task.
     */
    private val recoveryTimer = Timer("velritra-tf-recovery", true)
    /**
     * A name from 0x38, 0x39 or 0x3a received during USB sync or recovery, held until a following
     * 0x33 track number assigns it a slot.
     */
    private var lastUsbName = ""
    
    private companion object {
        /**
         * When more missing TF entries than this remain after sync, recovery is skipped and the
         * sync completes with what arrived.
         */
        const val MAX_TF_TARGETED_RECOVERY = 30
    }

    @Synchronized
    fun feed(chunk: ByteArray) {
        // Empty chunks return without reparsing.
        if (chunk.isEmpty()) return
        // 分片到达的数据先追加到缓冲区，按连续字节流解析。
        input.write(chunk)
        // parse rescans the whole buffer, including any tail kept from earlier chunks.
        parse()
    }

    @Synchronized
    fun reset() {
        // Incrementing both generations makes any pending retry tasks do nothing; totals and
        // currentTrack are kept.
        input.reset()
        tfNames.clear(); tfAttrs.clear(); tfIndexes.clear()
        tfRecovered.clear(); tfMissingIndexes.clear()
        usbNames.clear(); usbMissingIndexes.clear()
        tfSyncing = false; tfRecovering = false; tfRecoveryGeneration += 1; waitingForRecoveryName = false
        usbSyncing = false; usbRecovering = false; usbRecoveryGeneration += 1
        lastUsbName = ""
    }

    /**
     * Locks the same monitor as the annotated methods and drops buffered partial bytes, so no
     * pre-sync fragment is mixed into the new sync.
     */
    fun beginTfSync() {
        synchronized(this) {
            tfNames.clear(); tfAttrs.clear(); tfIndexes.clear()
            tfRecovered.clear(); tfMissingIndexes.clear()
            tfRecoveryGeneration += 1; waitingForRecoveryName = false
            tfSyncing = true; tfRecovering = false
            input.reset()
            listener.onStateChanged(Update(tfSyncStarted = true))
        }
    }

    /**
     * Resets only USB state, so a TF sync or recovery in progress continues.
     */
    fun beginUsbSync() {
        synchronized(this) {
            usbNames.clear()
            usbMissingIndexes.clear(); usbSyncing = true
            usbRecovering = false; usbRecoveryGeneration += 1; lastUsbName = ""
            input.reset()
            listener.onStateChanged(Update(usbSyncStarted = true))
        }
    }

    /**
     * Stays true until both syncs and any recovery loops have finished.
     */
    @Synchronized
    fun isLibrarySyncing(): Boolean {
        return tfSyncing || usbSyncing || tfRecovering || usbRecovering
    }

    /**
     * Each branch either advances past a consumed frame or breaks on an incomplete one; the bytes
     * from the break point on are kept for the next feed.
     */
    private fun parse() {
        val bytes = input.toByteArray()
        var offset = 0
        while (offset < bytes.size) {
            val startByte = bytes[offset].toInt() and 0xff
            
            // An EE not followed by B5 falls through to the 7E test, fails it and is skipped as
            // one byte.
            if (startByte == 0xee) {
                if (offset + 1 >= bytes.size) break
                if ((bytes[offset + 1].toInt() and 0xff) == 0xb5) {
                    if (offset + 2 >= bytes.size) break
                    val op = bytes[offset + 2].toInt() and 0xff
                    if (op == 0x04 || op == 0x06) {
                        val payloadStart = offset + 3
                        var nextPacketOffset = -1
                        // The payload runs up to the next EE B5 pair, or to the buffer end if none
                        // is found.
                        for (i in payloadStart until bytes.size - 1) {
                            if ((bytes[i].toInt() and 0xff) == 0xee && (bytes[i + 1].toInt() and 0xff) == 0xb5) {
                                nextPacketOffset = i
                                break
                            }
                        }
                        // Opcode 0x04 waits for the next header; 0x06 takes the rest of the buffer
                        // as its final payload.
                        if (op == 0x04 && nextPacketOffset < 0) {
                            break // 等待可能被 BLE 分片的下一个包 header。
                        }
                        val payloadEnd = if (nextPacketOffset >= 0) nextPacketOffset else bytes.size
                        val payload = bytes.copyOfRange(payloadStart, payloadEnd)
                        if (op == 0x04) {
                            if (payload.isNotEmpty()) {
                                listener.onMidiData(payload)
                                listener.onRecordingFrame(0x04, payload)
                            }
                        } else {
                            // The 0x06 payload is reported with EE B5 appended to it.
                            val finalFrame = payload + byteArrayOf(0xee.toByte(), 0xb5.toByte())
                            listener.onRecordingFrame(0x06, finalFrame)
                        }
                        // Moves to the next header, which the next iteration parses as its own
                        // packet.
                        offset = payloadEnd
                        continue
                    } else if (op == 0x75) {
                        // EE B5 75：9 字节的分包长度帧，上报换算出的包长度。
                        if (offset + 8 < bytes.size) {
                            // Example: bytes 01 02 03 04 at offset+5 to +8 give packetSize = 0x0102 = 258
                            // and firmwareVersion = 3 * 1000 + 4 = 3004.
                            val packetSize = u16(bytes, offset + 5)
                            val firmwareVersion = (bytes[offset + 7].toInt() and 0xff) * 1000 + (bytes[offset + 8].toInt() and 0xff)
                            // Only a positive result is reported, but all 9 bytes are consumed
                            // either way.
                            val expected = ReceiverTransportProfile.chunkSize(packetSize, firmwareVersion)
                            if (expected > 0) {
                                listener.onStateChanged(Update(receiverPacketSize = expected))
                            }
                            offset += 9
                            continue
                        } else {
                            break
                        }
                    } else {
                        // Any other op after EE B5 is treated as a 3-byte prompt and passed
                        // through as its type.
                        listener.onReceiverPrompt(op)
                        offset += 3
                        continue
                    }
                }
            }

            // Bytes that start no frame are skipped one at a time, so parsing resyncs after
            // garbage.
            if (startByte != 0x7e) {
                offset += 1
                continue
            }
            val opOffset = offset + 2
            // A frame needs at least 7E, the length byte and the opcode before its size can be
            // known.
            if (opOffset >= bytes.size) break
            
            val length = bytes[offset + 1].toInt() and 0xff
            val opCode = bytes[opOffset].toInt() and 0xff
            // 按操作码确定整帧长度（含 7E、长度字节与操作码）。
            val frameLength = when (opCode) {
                // 0x04 runs up to the next EE B5 pair, as its payload does; 0x06 spans to the buffer end.
                0x04 -> ((offset + 3 until bytes.size - 1).firstOrNull { (bytes[it].toInt() and 0xff) == 0xee && (bytes[it + 1].toInt() and 0xff) == 0xb5 } ?: bytes.size) - offset
                0x06 -> bytes.size - offset
                0x0c, 0x0e, 0x66 -> 5
                0x64, 0x77 -> 7
                0x33, 0x34, 0x35, 0x36 -> 5
                // Example: 0x38 with length 6 is 9 bytes: 7E, 06, 38 and six name bytes.
                0x38, 0x39, 0x3a -> length + 3
                // 7E, length, opcode, attr byte, name, then a 2-byte entry index; length 4 gives
                // 10 bytes.
                0x50, 0x51 -> length + 6
                // At least 7 bytes, so the u16 at offset+5 is always readable.
                0x60 -> maxOf(7, length + 3)
                // 3 header bytes plus 102 two-byte slots.
                0x61 -> 207
                0x62 -> 8
                0x63, 0x70, 0x71 -> 4
                0x72 -> 10
                // 3 header bytes, nine 10-byte fields and ten 2-byte values.
                0x73 -> 113
                else -> 3
            }
            val end = offset + frameLength
            // An incomplete frame stays buffered until more bytes arrive.
            if (end > bytes.size) break

            when (opCode) {
                0x02 -> listener.onReceiverPrompt(0x02)
                0x04 -> {
                    val payloadStart = offset + 3
                    // The frame ends at the first EE B5 pair (see frameLength), and so does its payload.
                    val payloadEnd = end
                    if (payloadEnd > payloadStart) {
                        val midiData = bytes.copyOfRange(payloadStart, payloadEnd)
                        listener.onMidiData(midiData)
                        listener.onRecordingFrame(0x04, midiData)
                    }
                }
                0x06 -> { if (bytes.size > offset + 3) listener.onRecordingFrame(0x06, bytes.copyOfRange(offset + 3, bytes.size)) }
                // Insertion is derived from the count: any positive total means inserted.
                0x36 -> { u16(bytes, offset + 3).also { tfTotal = it }; listener.onStateChanged(Update(tfTotal = tfTotal, tfInserted = tfTotal > 0)) }
                // A zero entry total is reported as null and leaves the saved tfEntryTotal
                // unchanged; the mode is taken from offset+3.
                0x60 -> { val entryTotal = u16(bytes, offset + 5); if (entryTotal > 0) tfEntryTotal = entryTotal; listener.onStateChanged(Update(tfEntryTotal = entryTotal.takeIf { it > 0 }, mode = bytes[offset + 3].toInt() and 0xff)) }
                0x61 -> {
                    if (offset + 207 <= bytes.size) {
                        // 102 big-endian values read from consecutive byte pairs.
                        val slots = IntArray(102) { i -> u16(bytes, offset + 3 + i * 2) }
                        listener.onStateChanged(Update(playlistSlots = slots))
                    }
                }
                // Decoded as GBK. The name is always stored, kept as lastUsbName during USB sync
                // or recovery, and reported only outside TF sync and USB sync or recovery.
                0x39 -> String(bytes, offset + 3, length, Charset.forName("GBK")).also { currentName = it; if (usbSyncing || usbRecovering) lastUsbName = it }.takeIf { !tfSyncing && !usbSyncing && !usbRecovering }?.also { listener.onStateChanged(Update(currentName = it)) }
                0x34 -> u16(bytes, offset + 3).let { usbTotal = it; it }.let { listener.onStateChanged(Update(usbTotal = it, usbInserted = it > 0)) }
                // Same handling as 0x39, but decoded as UTF-16LE.
                0x38, 0x3a -> String(bytes, offset + 3, length, Charsets.UTF_16LE).also { currentName = it; if (usbSyncing || usbRecovering) lastUsbName = it }.takeIf { !usbSyncing && !usbRecovering && !tfSyncing }?.also { listener.onStateChanged(Update(currentName = it)) }
                0x50, 0x51 -> {
                    val attr = bytes[offset + 3].toInt() and 0xff
                    val nameStart = offset + 4
                    val nameEnd = nameStart + length
                    // The big-endian entry index sits right after the name bytes; 0 means the
                    // frame carried none.
                    val entryIndex = u16(bytes, nameEnd)
                    val name: String
                    if (opCode == 0x50) {
                        name = String(bytes, nameStart, length, Charset.forName("GBK"))
                    } else {
                        name = String(bytes, nameStart, length, Charsets.UTF_16LE)
                    }
                    // Routing order: TF recovery first, then TF sync, otherwise the entry just
                    // updates the current name.
                    if (tfRecovering) {
                        // While waiting, an entry with attr 0..3 goes to acceptRecoveryEntry,
                        // which drops it if its index is not the one requested.
                        if (waitingForRecoveryName && attr in 0..3) {
                            acceptRecoveryEntry(name, attr, entryIndex)
                        } else if (entryIndex > 0) {
                            // An indexed entry that arrives unrequested is stored directly, and
                            // the missing set is recomputed.
                            tfRecovered[entryIndex] = name to attr; refreshRecoveryState()
                        } else if (waitingForRecoveryName) {
                            // An entry without an index is assigned to the requested index only if
                            // its attr is 0..3.
                            if (attr in 0..3) acceptRecoveryEntry(name, attr)
                            else listener.onStateChanged(Update(currentName = name))
                        }
                    } else if (tfSyncing) {
                        // A missing index falls back to position; example: the third entry with
                        // index 0 gets 2 + 1 = 3.
                        tfNames += name; tfAttrs += attr; tfIndexes += if (entryIndex > 0) entryIndex else tfIndexes.size + 1
                        // Progress counts only entries with attr 0..3.
                        listener.onSyncProgress(tfAttrs.count { it in 0..3 }, tfTotal)
                    } else {
                        currentName = name; listener.onStateChanged(Update(currentName = name))
                    }
                }
                0x52 -> {
                    if (tfSyncing) {
                        tfSyncing = false; listener.onStateChanged(Update(tfSyncEnded = true))
                        // Example: tfEntryTotal 5 and indexes [1, 2, 4] give missing [3, 5], and
                        // recovery asks for 5 first.
                        val missing = (1..tfEntryTotal).filterNot(tfIndexes::contains)
                        when {
                            missing.isEmpty() -> finishTfSync()
                            missing.size <= MAX_TF_TARGETED_RECOVERY -> {
                                tfRecovering = true; tfMissingIndexes.clear(); tfMissingIndexes += missing
                                requestNextTfEntry()
                            }
                            else -> finishTfSync()
                        }
                    }
                }
                0x53 -> {
                    if (usbSyncing) {
                        usbSyncing = false; listener.onStateChanged(Update(usbSyncEnded = true))
                        // Slots within 1..usbTotal count as missing when absent or blank; usbTotal
                        // 3 with names ["a", ""] gives [2, 3].
                        val missing = (1..usbTotal).filter { usbNames.getOrNull(it - 1).isNullOrBlank() }
                        if (missing.isEmpty()) finishUsbSync()
                        else { usbRecovering = true; usbMissingIndexes.clear(); usbMissingIndexes += missing; requestNextUsbEntry() }
                    }
                }
                0x33, 0x35 -> {
                    val trackNo = u16(bytes, offset + 3)
                    currentTrack = trackNo
                    // During USB sync, 0x33 files the pending name under slot trackNo - 1, padding
                    // the list with blanks as needed.
                    if (usbSyncing && opCode == 0x33 && trackNo > 0) {
                        while (usbNames.size < currentTrack) usbNames += ""
                        if (lastUsbName.isNotBlank()) { usbNames[currentTrack - 1] = lastUsbName; lastUsbName = "" }
                        listener.onSyncProgress(usbNames.count { it.isNotBlank() }, usbTotal)
                    } else if (usbRecovering && opCode == 0x33 && trackNo > 0) {
                        // Recovery expects the highest missing index. A match with a pending name
                        // fills it and moves on, a mismatch re-requests, and a match without a
                        // name waits.
                        val expected = usbMissingIndexes.lastOrNull()
                        if (expected == currentTrack && lastUsbName.isNotBlank()) {
                            while (usbNames.size < currentTrack) usbNames += ""
                            usbNames[currentTrack - 1] = lastUsbName
                            lastUsbName = ""
                            usbMissingIndexes.removeAt(usbMissingIndexes.lastIndex)
                            listener.onSyncProgress(usbNames.count { it.isNotBlank() }, usbTotal)
                            if (usbMissingIndexes.isEmpty()) finishUsbSync() else requestNextUsbEntry()
                        } else if (expected != currentTrack) requestNextUsbEntry()
                    }
                    // The track number is always reported, even during sync.
                    listener.onStateChanged(Update(currentTrack = currentTrack))
                }
                0x41 -> listener.onStateChanged(Update(playbackState = 1))
                0x42 -> listener.onStateChanged(Update(playbackState = 2))
                0x43 -> { listener.onReceiverPrompt(0x43); listener.onStateChanged(Update(playbackState = 3)) }
                0x0b -> listener.onStateChanged(Update(mode = 8))
                0x09 -> listener.onStateChanged(Update(mode = 2))
                0x0d -> listener.onStateChanged(Update(tfInserted = true))
                0x0c -> listener.onStateChanged(Update(usbInserted = false))
                0x0f -> listener.onStateChanged(Update(tfInserted = false))
                0x0e -> listener.onStateChanged(Update(musicVolume = bytes[offset + 3].toInt() and 0xff))
                0x62 -> {
                    val trackNo = bytes[offset + 3].toInt() and 0xff
                    val selected = bytes[offset + 4].toInt() and 0xff
                    val playState = bytes[offset + 5].toInt() and 0xff
                    val mm = bytes[offset + 6].toInt() and 0xff
                    val ss = bytes[offset + 7].toInt() and 0xff
                    // Maps playState 1 to 3, 2 to 1 and 3 to 2; other values report null.
                    val playback = when (playState) {
                        1 -> 3; 2 -> 1; 3 -> 2; else -> null
                    }
                    currentTrack = trackNo
                    // The 1-based selection becomes 0-based, with 0 giving null. Elapsed time is
                    // mm * 60 + ss, so 2 and 5 give 125.
                    listener.onStateChanged(Update(currentTrack = trackNo, playbackTrackNumber = trackNo, selectedTrackIndex = if (selected - 1 >= 0) selected - 1 else null, playbackState = playback, elapsedSeconds = mm * 60 + ss))
                }
                0x63 -> {
                    val selected = (bytes[offset + 3].toInt() and 0xff) - 1
                    // A zero byte gives -1 and nothing is reported.
                    if (selected >= 0) listener.onStateChanged(Update(selectedTrackIndex = selected))
                }
                0x64 -> listener.onStateChanged(Update(pianoVolume = bytes[offset + 3].toInt() and 0xff, pianoTranspose = bytes[offset + 5].toInt() and 0xff, pianoTempo = bytes[offset + 6].toInt() and 0xff))
                0x77 -> { val trackNumber = u16(bytes, offset + 3); val duration = u16(bytes, offset + 5); if (trackNumber > 0 && duration > 0) listener.onStateChanged(Update(trackDuration = TrackDuration(trackNumber, duration))) }
                0x70 -> listener.onStateChanged(Update(alarmRinging = bytes[offset + 3].toInt() and 0xff))
                // Reports -1, which no 0x70 byte (0..255) can produce.
                0x71 -> listener.onStateChanged(Update(alarmRinging = -1))
                0x66 -> listener.onStateChanged(Update(pianoVolume = bytes[offset + 3].toInt() and 0xff))
                // Seven consecutive bytes from offset+3, reported in order.
                0x72 -> { if (offset + 10 <= bytes.size) listener.onStateChanged(Update(receiverTime = intArrayOf(bytes[offset + 3].toInt() and 0xff, bytes[offset + 4].toInt() and 0xff, bytes[offset + 5].toInt() and 0xff, bytes[offset + 6].toInt() and 0xff, bytes[offset + 7].toInt() and 0xff, bytes[offset + 8].toInt() and 0xff, bytes[offset + 9].toInt() and 0xff))) }
                // Stored by column: field k of slot i is at offset+3+10k+i, and its u16 is at
                // offset+93+2i; slot 9's u16 ends at offset+112.
                0x73 -> { if (offset + 113 <= bytes.size) { val alarms = (0 until 10).map { AlarmSlot(bytes[offset + 3 + it].toInt() and 0xff, bytes[offset + 13 + it].toInt() and 0xff, bytes[offset + 23 + it].toInt() and 0xff, bytes[offset + 33 + it].toInt() and 0xff, bytes[offset + 43 + it].toInt() and 0xff, bytes[offset + 53 + it].toInt() and 0xff, bytes[offset + 63 + it].toInt() and 0xff, bytes[offset + 73 + it].toInt() and 0xff, bytes[offset + 83 + it].toInt() and 0xff, u16(bytes, offset + 93 + it * 2)) }; listener.onStateChanged(Update(receiverAlarms = alarms)) } }
            }
            offset = end
        }
        // Keeps only the unconsumed tail, so the next feed resumes mid-frame.
        input.reset()
        if (offset < bytes.size) input.write(bytes, offset, bytes.size - offset)
    }

    /**
     * Reads big-endian; the caller must ensure offset+1 is in range.
     */
    private fun u16(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)

    /**
     * Requests the highest missing index and captures a fresh generation, then schedules a
     * 5-second retry for the same index. The timer task takes the lock before checking state.
     */
    private fun requestNextTfEntry() {
        val index = tfMissingIndexes.lastOrNull() ?: return
        val generation = ++tfRecoveryGeneration
        waitingForRecoveryName = true
        listener.onTfRecoveryRequest(index)
        recoveryTimer.schedule(object : TimerTask() {
            override fun run() {
                synchronized(this@OriginalFrameParser) {
                    // The retry fires only if recovery is still active, no newer request has been
                    // made and the same index is still awaited.
                    if (tfRecovering && generation == tfRecoveryGeneration && tfMissingIndexes.lastOrNull() == index) {
                        requestNextTfEntry()
                    }
                }
            }
        }, 5000L)
    }

    /**
     * Same retry scheme as TF, without a waiting flag.
     */
    private fun requestNextUsbEntry() {
        val index = usbMissingIndexes.lastOrNull() ?: return
        val generation = ++usbRecoveryGeneration
        listener.onUsbRecoveryRequest(index)
        recoveryTimer.schedule(object : TimerTask() {
            override fun run() {
                synchronized(this@OriginalFrameParser) {
                    if (usbRecovering && generation == usbRecoveryGeneration && usbMissingIndexes.lastOrNull() == index) {
                        requestNextUsbEntry()
                    }
                }
            }
        }, 5000L)
    }

    private fun finishUsbSync() {
        usbRecovering = false; usbMissingIndexes.clear(); usbRecoveryGeneration += 1
        // The listener receives a copy before the list is cleared.
        listener.onUsbSyncCompleted(usbNames.toList()); usbNames.clear()
    }

    /**
     * An entryIndex of 0 means the frame had none, and the entry is filed under the requested
     * index.
     */
    private fun acceptRecoveryEntry(name: String, attr: Int, entryIndex: Int = 0) {
        val requested = tfMissingIndexes.lastOrNull() ?: return
        val index = if (entryIndex > 0) {
            if (entryIndex != requested) return
            entryIndex
        } else requested
        tfRecovered[index] = name to attr
        waitingForRecoveryName = false; refreshRecoveryState()
    }

    /**
     * Recomputes the missing indexes from scratch. Progress counts attr 0..3 across sync and
     * recovered entries; the loop then finishes or requests the next index.
     */
    private fun refreshRecoveryState() {
        tfMissingIndexes.clear()
        for (i in 1..tfEntryTotal) {
            if (!tfIndexes.contains(i) && !tfRecovered.containsKey(i)) {
                tfMissingIndexes += i
            }
        }
        val synced = tfAttrs.count { it in 0..3 } + tfRecovered.values.count { it.second in 0..3 }
        listener.onSyncProgress(synced, tfTotal)
        if (tfMissingIndexes.isEmpty()) finishTfSync() else requestNextTfEntry()
    }

    private fun finishTfSync() {
        // toMap keeps the last entry for a duplicate index, and recovered entries then override
        // sync ones.
        val merged = tfIndexes.mapIndexed { index, entryIndex -> entryIndex to (tfNames[index] to tfAttrs[index]) }.toMap().toMutableMap()
        tfRecovered.forEach { (entryIndex, value) -> merged[entryIndex] = value }
        // Entries are ordered by ascending entry index, so gaps simply close up.
        val ordered = merged.keys.sorted().mapNotNull { merged[it] }
        tfRecovered.clear(); tfMissingIndexes.clear(); tfIndexes.clear(); tfRecovering = false; waitingForRecoveryName = false; tfRecoveryGeneration += 1
        tfNames.clear(); tfAttrs.clear(); ordered.forEach { (name, attr) -> tfNames += name; tfAttrs += attr }
        // The listener gets copies of the rebuilt lists plus the track numbers built from them.
        listener.onTfSyncCompleted(tfNames.toList(), tfAttrs.toList(), TrackNumbering.build(tfNames, tfAttrs))
    }
}
