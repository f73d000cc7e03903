/*
 * Streams a prepared piano track to a receiver over the connection in chunks, with the receiver's
 * prompts deciding when each chunk is sent. prepare loads and converts the file and resets the
 * state, and start sends the first packet. After that, handlePrompt sends one chunk per 0x0A or
 * 0x0B prompt. Once the data runs out, an end marker goes out, deferred on the main-looper Handler
 * until just before the expected playback end. Completion reaches onFinished once, either from a
 * 0x02 prompt or from a fallback timer armed by onPlayCommandSent or resumePlayback, and both
 * posted runnables share these same fields.
 */
package com.velritra.native421

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File

class PhoneMidiStream(
    private val connection: OriginalConnection,
    private val midiToFil: () -> Boolean = { false },
    private val onReceiverFinish: (() -> Unit)? = null,
    private val onFinished: () -> Unit = {},
) {
    // Bytes to send after prepareForReceiver has converted them. Empty means nothing can be
    // started, and stop empties it again.
    private var data = byteArrayOf()
    // Index of the next unsent byte, clamped to data.size. When it equals the size, the next
    // prompt schedules the end marker instead of a chunk.
    private var offset = 0
    var active = false
        private set
    private var started = false
    private var stopAcknowledged = false
    // The type and time of the last handled chunk prompt, used to drop quick duplicates and to
    // tell a resend from an advance.
    private var lastPromptType = -1
    private var lastPromptAt = 0L
    // Start of the last chunk sent, so that a repeated prompt of the same type resends it.
    private var lastSentOffset = 0
    // Makes onFinished fire at most once. stop sets it, so that no later prompt or timer reports a
    // finish.
    private var finishNotified = false
    private var endMarkerSent = false
    private val mainHandler = Handler(Looper.getMainLooper())
    // True while endMarkerRunnable is posted. It stops a second post and lets the cancel skip
    // removeCallbacks.
    private var endMarkerScheduled = false
    // While set, prompts are ignored, the end marker is held back, and notifyFinished returns
    // early.
    private var streamPaused = false
    // The channel of the prompt that found the data exhausted, read later when the deferred end
    // marker fires.
    private var pendingEndChannelA = false
    private var finishFallback: Runnable? = null
    // elapsedRealtime at the first play command. Zero means playback has not begun, which makes
    // the end-marker delay and the elapsed time both zero.
    private var playStartedAt = 0L
    // Parsed song length. Zero, when unknown or unparsable, turns off every duration-based check.
    private var playbackDurationMs = 0L
    private var initialPacketCode = 0x43
    private val endMarkerRunnable = Runnable { sendEndMarker() }
    private var transportChunkSize = CHUNK_SIZE

    val hasStarted: Boolean
        get() = started

    val sentOffset: Int
        get() = offset

    val totalSize: Int
        get() = data.size

    // Returns false with the old state untouched (apart from the cancelled fallback) when reading
    // or inspecting the file fails. A failed duration parse only sets the duration to zero.
    fun prepare(path: String): Boolean {
        cancelFinishFallback()
        val file = runCatching { File(path).readBytes() }.getOrElse { return false }
        val inspection = runCatching { PianoTrackInspector.inspect(file) }.getOrNull() ?: return false
        playbackDurationMs = runCatching {
            inspection.phoneMidi?.let { MidiSongParser.parse(it).durationMs } ?: 0L
        }.getOrDefault(0L)
        // The MIDI→FIL setting decides whether MIDI goes out as FIL or stays MIDI (type 1 data is
        // then converted to type 0).
        data = prepareForReceiver(inspection, midiToFil = midiToFil())
        initialPacketCode = initialPacketCode(data)
        Log.d(LOG_TAG, "prepare source=${inspection.format} sent=${data.size} packet=0x${initialPacketCode.toString(16)}")
        offset = 0
        started = false
        // An acknowledgement that came before this prepare starts the new track below.
        val startAfterStop = stopAcknowledged
        stopAcknowledged = false
        lastPromptType = -1
        lastPromptAt = 0L
        lastSentOffset = 0
        finishNotified = false
        endMarkerSent = false
        streamPaused = false
        cancelScheduledEndMarker()
        playStartedAt = 0L
        // AUDIO and UNKNOWN inputs give empty data, so they leave the stream inactive and prepare
        // returns false.
        active = data.isNotEmpty()
        Log.d(LOG_TAG, "prepared path=$path format=${inspection.format} bytes=${data.size}")
        if (startAfterStop) start()
        return active
    }

    // Returns the current active state without resending while already started. If the first send
    // fails, both flags are cleared so start can be tried again. For example, with 2000 bytes and
    // 512-byte chunks, offset becomes 512 and the first prompt sends bytes 512 to 1023.
    fun start(): Boolean {
        if (data.isEmpty()) return false
        if (started) return active
        cancelFinishFallback()
        finishNotified = false
        endMarkerSent = false
        streamPaused = false
        cancelScheduledEndMarker()
        playStartedAt = 0L
        offset = 0
        lastPromptType = -1
        lastPromptAt = 0L
        started = true
        active = true
        val firstChunkSize = transportChunkSize
        val chunk = buildChunk(data, 0, firstChunkSize)
        lastSentOffset = 0
        offset = minOf(firstChunkSize, data.size)
        Log.d(
            LOG_TAG,
            "send initial packet=0x${initialPacketCode.toString(16)} bytes=$firstChunkSize next=$offset/${data.size}",
        )
        val sent = connection.send(GqProtocol.chunk1024(chunk, initialPacketCode))
        if (!sent) {
            active = false
            started = false
        }
        return sent
    }

    fun onStopAcknowledged() {
        stopAcknowledged = true
    }

    // Stops the finish timer because playback time is halted; resumePlayback arms it again.
    fun pause() {
        if (!active || !started) return
        streamPaused = true
        cancelFinishFallback()
    }

    fun resumePlayback(): Boolean {
        if (!active || !started) return false
        streamPaused = false
        if (playbackDurationMs > 0) {
            val elapsed = if (playStartedAt > 0) SystemClock.elapsedRealtime() - playStartedAt else 0L
            // Elapsed time is counted from the play start, paused time included. For example, with
            // a duration of 60000 and 20000 elapsed, the fallback fires after 40000 + 1500 = 41500
            // ms.
            val remaining = (playbackDurationMs - elapsed).coerceAtLeast(0L) + FINISH_GRACE_MILLIS
            scheduleFinishFallback(remaining)
        }
        return true
    }

    // Non-positive sizes are ignored. A new size applies only to chunks built afterwards.
    fun setReceiverPacketSize(size: Int) {
        if (size > 0) transportChunkSize = size
    }

    // Only the first call after prepare or start records the start time and arms the fallback at
    // duration plus 1500 ms. Later calls return false.
    fun onPlayCommandSent(): Boolean {
        if (playStartedAt > 0L) return false
        playStartedAt = SystemClock.elapsedRealtime()
        if (playbackDurationMs > 0L) {
            scheduleFinishFallback(playbackDurationMs + FINISH_GRACE_MILLIS)
        }
        return true
    }

    fun handlePrompt(type: Int) {
        // Runs for every 0x02 prompt, even before start or while paused, before any of the checks
        // below.
        if (type == 0x02) onReceiverFinish?.invoke()
        if (!active || !started) {
            Log.d(LOG_TAG, "ignored prompt=${type.toString(16)} before start")
            return
        }
        if (streamPaused) {
            Log.d(LOG_TAG, "ignored prompt=${type.toString(16)} while paused")
            return
        }
        if (type == 0x02) {
            val elapsedSincePlay = if (playStartedAt > 0L) SystemClock.elapsedRealtime() - playStartedAt else 0L
            // A finish counts only after the end marker and near the song's end. With a duration
            // of 60000, it is accepted from 58500 ms after play.
            val validFinish = playbackDurationMs <= 0L || elapsedSincePlay >= playbackDurationMs - FINISH_GRACE_MILLIS
            if (!endMarkerSent || !validFinish) {
                Log.w(
                    LOG_TAG,
                    "ignore early finish packet offset=$offset/${data.size} elapsed=$elapsedSincePlay duration=$playbackDurationMs",
                )
                return
            }
            Log.d(LOG_TAG, "receiver finished at offset=$offset/${data.size}")
            notifyFinished("receiver-02")
            return
        }
        if (type == 0x0A || type == 0x0B) {
            val now = SystemClock.elapsedRealtime()
            // The same type within 1.5 s is dropped. The same type later resends lastSentOffset
            // without advancing, and alternating types advance. So 0x0A sends 0 to 511, 0x0B sends
            // 512 to 1023, and a 0x0B two seconds later sends 512 again.
            if (type == lastPromptType && now - lastPromptAt < 1_500L) {
                Log.d(LOG_TAG, "ignore duplicate prompt=${type.toString(16)}")
                return
            }
            val resend = type == lastPromptType
            sendChunk(useChannelA = type == 0x0A, sourceOffset = if (resend) lastSentOffset else offset, advance = !resend)
            lastPromptType = type
            lastPromptAt = now
        }
    }

    // Clearing data means start returns false until prepare is called again.
    fun stop() {
        cancelFinishFallback()
        finishNotified = true
        active = false
        started = false
        stopAcknowledged = false
        data = byteArrayOf()
        offset = 0
        lastPromptType = -1
        lastSentOffset = 0
        endMarkerSent = false
        streamPaused = false
        cancelScheduledEndMarker()
        playStartedAt = 0L
    }

    private fun sendChunk(useChannelA: Boolean, sourceOffset: Int = offset, advance: Boolean = true) {
        // The end marker is scheduled on every prompt that arrives after the data is exhausted,
        // and the latest prompt's channel wins.
        if (sourceOffset >= data.size) {
            scheduleEndMarker(useChannelA)
            return
        }
        val chunkSize = transportChunkSize
        val chunk = buildChunk(data, sourceOffset, chunkSize)
        // The last chunk is padded by buildChunk. With 1300 bytes, offset 1024 and size 512, it
        // sends 276 data bytes plus 236 fill bytes, and offset becomes 1300.
        if (advance) offset = minOf(data.size, sourceOffset + chunkSize)
        lastSentOffset = sourceOffset
        Log.d(
            LOG_TAG,
            "send channel=${if (useChannelA) "A" else "B"} offset=$sourceOffset next=$offset/${data.size}",
        )
        connection.send(if (useChannelA) GqProtocol.chunk512A(chunk) else GqProtocol.chunk512B(chunk))
    }

    private fun scheduleEndMarker(useChannelA: Boolean) {
        pendingEndChannelA = useChannelA
        val now = SystemClock.elapsedRealtime()
        // For example, with play starting at 10000, a duration of 60000, a lead of 500 and now at
        // 40000, the marker is deferred by 29500 ms.
        val remaining = endMarkerDelayMillis(playStartedAt, now, playbackDurationMs, END_MARKER_LEAD_MILLIS)
        if (remaining <= 0L) {
            sendEndMarker()
        } else if (!endMarkerScheduled) {
            endMarkerScheduled = true
            Log.d(LOG_TAG, "defer end marker for ${remaining}ms")
            mainHandler.postDelayed(endMarkerRunnable, remaining)
        }
    }

    private fun sendEndMarker() {
        // Clears the scheduled flag first, so a skipped send here can be scheduled again by a
        // later prompt, such as one after a resume.
        cancelScheduledEndMarker()
        if (!active || !started || endMarkerSent || streamPaused) return
        Log.d(LOG_TAG, "send end marker channel=${if (pendingEndChannelA) "A" else "B"}")
        if (connection.send(
                if (pendingEndChannelA) GqProtocol.concat(GqProtocol.chunk512A(), byteArrayOf(0xF2.toByte()))
                else GqProtocol.concat(GqProtocol.chunk512B(), byteArrayOf(0xF2.toByte())),
            )
        ) {
            // The flag is set only on a successful send, so a failed send is retried on the next
            // prompt. Without a known duration, the finish fallback is armed here for 1500 ms.
            endMarkerSent = true
            if (playbackDurationMs <= 0L) {
                scheduleFinishFallback(FINISH_GRACE_MILLIS)
            }
        }
    }

    private fun cancelScheduledEndMarker() {
        if (!endMarkerScheduled) return
        mainHandler.removeCallbacks(endMarkerRunnable)
        endMarkerScheduled = false
    }

    private fun scheduleFinishFallback(delayMillis: Long) {
        // Only one timer can be pending at a time. The runnable clears its own reference before
        // notifying, so a new timer can be armed afterwards.
        if (finishNotified || finishFallback != null) return
        finishFallback = Runnable {
            finishFallback = null
            if (active && started) {
                Log.w(LOG_TAG, "receiver finish frame missing; local completion")
                notifyFinished("end-marker-fallback")
            }
        }.also { mainHandler.postDelayed(it, delayMillis) }
    }

    private fun cancelFinishFallback() {
        finishFallback?.let(mainHandler::removeCallbacks)
        finishFallback = null
    }

    private fun notifyFinished(reason: String) {
        // A finish while paused returns without setting finishNotified, so a later prompt or timer
        // can still complete the stream.
        if (finishNotified || streamPaused) return
        finishNotified = true
        cancelFinishFallback()
        active = false
        started = false
        Log.d(LOG_TAG, "finished reason=$reason")
        onFinished()
    }

    companion object {
        const val CHUNK_SIZE = 512
        const val INITIAL_CHUNK_SIZE = 1024
        const val MIDI0_FIL_LIMIT = 120_000
        const val MIDI1_FIL_LIMIT = 800_000
        private const val END_MARKER_LEAD_MILLIS = 500L
        private const val FINISH_GRACE_MILLIS = 1_500L
        private const val LOG_TAG = "VelriTra-PhoneStream"

        // Delay so the end marker goes out leadMillis before the expected end of playback;
        // zero when the duration or the play start is unknown.
        internal fun endMarkerDelayMillis(
            playStartedAt: Long,
            now: Long,
            durationMillis: Long,
            leadMillis: Long,
        ): Long = if (durationMillis <= 0L || playStartedAt <= 0L) {
            0L
        } else {
            (playStartedAt + durationMillis - leadMillis - now).coerceAtLeast(0L)
        }

        // Fills a full chunk with 0xF2 and copies the available source bytes to its start.
        internal fun buildChunk(source: ByteArray, offset: Int, chunkSize: Int = CHUNK_SIZE): ByteArray {
            return ByteArray(chunkSize) { 0xF2.toByte() }.also { chunk ->
                if (offset < source.size) {
                    source.copyInto(chunk, 0, offset, offset + minOf(chunkSize, source.size - offset))
                }
            }
        }

        // 0x49 for data starting with two zero bytes, 0x4A for a standard MIDI file ("MThd"), else 0x43.
        internal fun initialPacketCode(source: ByteArray): Int {
            return when {
                source.size >= 2 && source[0] == 0.toByte() && source[1] == 0.toByte() -> 0x49
                source.size >= 4 &&
                    source[0] == 0x4D.toByte() &&
                    source[1] == 0x54.toByte() &&
                    source[2] == 0x68.toByte() &&
                    source[3] == 0x64.toByte() -> 0x4A
                else -> 0x43
            }
        }

        internal fun prepareForReceiver(inspection: PianoTrackInspector.Inspection, midiToFil: Boolean): ByteArray {
            val input = inspection.normalizedData
            // Every converter failure falls back to the unconverted input. YAMAHA data tries the
            // FIL conversion first and then PMF.
            return when (inspection.format) {
                // Byte 9 of the normalized data equal to 1 selects the type 1 path. Missing or
                // other values are treated as type 0.
                PianoTrackInspector.Format.RMI_MIDI -> prepareMidi(
                    input,
                    typeOne = input.getOrNull(9)?.let { it.toInt() and 0xFF } == 1,
                    withFil = midiToFil,
                )
                PianoTrackInspector.Format.MIDI_0 -> prepareMidi(input, typeOne = false, withFil = midiToFil)
                PianoTrackInspector.Format.MIDI_1 -> prepareMidi(input, typeOne = true, withFil = midiToFil)
                PianoTrackInspector.Format.PMF -> runCatching { FilToMidiConverter.fromPmf(input) }.getOrDefault(input)
                PianoTrackInspector.Format.FIL -> runCatching { FilToMidiConverter.fromFil(input) }.getOrDefault(input)
                PianoTrackInspector.Format.YAMAHA -> runCatching { FilToMidiConverter.fromFil(input) }
                    .recoverCatching { FilToMidiConverter.fromPmf(input) }
                    .getOrDefault(input)
                PianoTrackInspector.Format.AUDIO,
                PianoTrackInspector.Format.UNKNOWN,
                -> byteArrayOf()
            }
        }

        /**
         * FIL conversion is tried only when requested and the input is under the limit, 120000
         * bytes for type 0 and 800000 for type 1. Otherwise type 0 is returned unchanged, and type
         * 1 is converted to type 0, keeping the original if that conversion fails.
         */
        private fun prepareMidi(midi: ByteArray, typeOne: Boolean, withFil: Boolean): ByteArray {
            val filLimit = if (typeOne) MIDI1_FIL_LIMIT else MIDI0_FIL_LIMIT
            if (withFil && midi.size < filLimit) {
                val fil = runCatching {
                    if (typeOne) MidiTypeOneConverter.toFil(midi) else MidiToFilConverter.convert(midi)
                }.getOrNull()
                if (fil != null) return fil
            }
            if (!typeOne) return midi
            return runCatching { MidiTypeOneConverter.toMidi0(midi) }.getOrDefault(midi)
        }
    }
}
