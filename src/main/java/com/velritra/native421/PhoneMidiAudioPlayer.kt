/*
 * Plays a MIDI track on the phone's speaker through the app's SoundFont synthesiser. Its callers
 * (the main screen's phone output, the cloud hall and the cloud queue screen) use one play
 * signature. The file is parsed with MidiSongParser and rendered on its own thread into a
 * streaming 16-bit stereo AudioTrack sized by PhoneAudioBufferPolicy: voices come from the
 * preferred SoundFont's regions (envelope, loop, tuning, attenuation, left/right samples) or, when
 * there is none, from a small synthesized piano. Every frame passes through PianoToneProcessor and
 * playbackGain. Like PhoneSongAudioPlayer, every play and stop takes a new generation number, and
 * a render thread or callback whose number is no longer current does nothing; callbacks arrive
 * on the main thread. onPrepared receives the song's length in milliseconds.
 */
package com.velritra.native421

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

class PhoneMidiAudioPlayer(private val context: Context) {
    /** Output gain 0..1, applied live to the current track. */
    @Volatile var playbackGain = 1f

    private val lock = Any()
    private var generation = 0L
    private var track: AudioTrack? = null
    @Volatile private var active = false
    @Volatile private var paused = false
    @Volatile private var positionMs = 0
    private val audioFocus = PianoMediaAudioFocus(context)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Returns false, leaving any current track playing, when the file holds no MIDI the phone can
     * parse. hostMusicSharesDsp is taken from the main screen's starter; this renderer keeps one
     * DSP chain either way.
     */
    fun play(
        path: String,
        onPrepared: (Int) -> Unit,
        onFinished: () -> Unit,
        onError: (what: Int, extra: Int) -> Unit,
        hostMusicSharesDsp: Boolean = false,
        hostInspection: PianoTrackInspector.Inspection? = null,
        startPositionMs: Int = 0,
    ): Boolean {
        val midi = (hostInspection ?: runCatching { PianoTrackInspector.inspectFile(path) }.getOrNull())?.phoneMidi ?: return false
        val song = runCatching { MidiSongParser.parse(midi) }.getOrNull() ?: return false
        val request = synchronized(lock) {
            stopLocked()
            active = true
            ++generation
        }
        positionMs = startPositionMs.coerceAtLeast(0)
        audioFocus.request()
        thread(name = "VelriTra-PhoneMidi") {
            runCatching { render(request, song, positionMs, onPrepared, onFinished) }.onFailure { error ->
                Log.w(TAG, "render failed", error)
                if (finish(request)) post(request) { onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
            }
        }
        return true
    }

    fun isActive(): Boolean = active

    fun pause() {
        if (!active) return
        paused = true
        runCatching { track?.pause() }
    }

    fun resume(): Boolean {
        if (!active) return false
        paused = false
        return true
    }

    fun currentPositionMs(): Int = positionMs

    fun stop() {
        synchronized(lock) { stopLocked() }
    }

    private fun stopLocked() {
        generation++
        active = false
        paused = false
        // The render thread releases its own track once it sees the generation move on.
        runCatching { track?.pause(); track?.flush() }
        track = null
        audioFocus.abandon()
    }

    private fun isCurrent(request: Long) = synchronized(lock) { generation == request }

    /** Clears the state of a track that ended by itself; false when a newer play or stop took over. */
    private fun finish(request: Long): Boolean = synchronized(lock) {
        if (generation != request) return false
        active = false
        paused = false
        track = null
        audioFocus.abandon()
        true
    }

    private fun post(request: Long, callback: () -> Unit) {
        main.post { if (isCurrent(request)) callback() }
    }

    private fun render(request: Long, song: MidiSongParser.Song, startMs: Int, onPrepared: (Int) -> Unit, onFinished: () -> Unit) {
        val bank = runCatching { SoundFontBank.loadPreferredOrNull(context) }
            .onFailure { Log.w(TAG, "SoundFont unavailable, synthesized piano", it) }.getOrNull()
        val minimum = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        val frames = PhoneAudioBufferPolicy.renderSamples(minimum)
        val out = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            )
            .setAudioFormat(
                AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
            )
            .setBufferSizeInBytes(PhoneAudioBufferPolicy.trackBytes(minimum, frames))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        try {
            check(out.state == AudioTrack.STATE_INITIALIZED) { "AudioTrack not initialized" }
            synchronized(lock) { if (generation == request) track = out else return }
            // Output begins once the prepared callback has run on the main thread, so a caller that
            // pauses right after play (the main screen's BOTH mode) holds back the first frame.
            val prepared = CountDownLatch(1)
            main.post {
                if (isCurrent(request)) onPrepared(song.durationMs.toInt())
                prepared.countDown()
            }
            while (!prepared.await(20, TimeUnit.MILLISECONDS)) if (!isCurrent(request)) return
            val synth = Synth(bank)
            val processor = PianoToneProcessor(SAMPLE_RATE)
            val events = song.events
            var next = 0
            // Controllers before the start position still apply (a held pedal); notes do not.
            while (next < events.size && events[next].timeMs < startMs) {
                (events[next++] as? MidiSongParser.ControlChange)?.let(synth::handle)
            }
            var frame = startMs.toLong() * SAMPLE_RATE / 1000
            val endFrame = song.durationMs * SAMPLE_RATE / 1000
            val buffer = ByteArray(frames * 4)
            while (isCurrent(request)) {
                if (paused) {
                    if (out.playState == AudioTrack.PLAYSTATE_PLAYING) out.pause()
                    Thread.sleep(20)
                    continue
                }
                // The song ends at its length once every voice has faded, and at most 2 s later.
                if (next >= events.size && frame >= endFrame && (synth.silent || frame >= endFrame + 2L * SAMPLE_RATE)) break
                for (k in 0 until frames) {
                    while (next < events.size && events[next].timeMs * SAMPLE_RATE / 1000 <= frame) synth.handle(events[next++])
                    synth.render()
                    processor.process(synth.left, synth.right)
                    val gain = playbackGain.coerceIn(0f, 1f)
                    writeSample(buffer, k * 4, processor.left * gain)
                    writeSample(buffer, k * 4 + 2, processor.right * gain)
                    frame++
                }
                if (out.playState != AudioTrack.PLAYSTATE_PLAYING) out.play()
                out.write(buffer, 0, buffer.size)
                positionMs = (frame * 1000 / SAMPLE_RATE).toInt()
            }
            if (isCurrent(request)) runCatching { out.stop() }
        } finally {
            out.release()
        }
        if (finish(request)) post(request) { onFinished() }
    }

    private fun writeSample(buffer: ByteArray, offset: Int, value: Float) {
        val s = (value.coerceIn(-1f, 1f) * 32767f).toInt()
        buffer[offset] = s.toByte()
        buffer[offset + 1] = (s shr 8).toByte()
    }

    /** The voices of one song: note-on starts them, note-off (or the sustain pedal's release) ends them. */
    private class Synth(private val bank: SoundFontBank?) {
        var left = 0f
        var right = 0f
        private val voices = ArrayList<Voice>()
        private val pedal = BooleanArray(16)
        val silent: Boolean get() = voices.isEmpty()

        fun handle(event: MidiSongParser.Event) {
            when (event) {
                is MidiSongParser.NoteOn -> if (event.velocity > 0) noteOn(event.channel, event.note, event.velocity) else noteOff(event.channel, event.note)
                is MidiSongParser.NoteOff -> noteOff(event.channel, event.note)
                is MidiSongParser.ControlChange -> if (event.controller == 64) {
                    pedal[event.channel and 15] = event.value >= 64
                    if (!pedal[event.channel and 15]) voices.forEach { if (it.channel == event.channel && it.keyUp) it.release() }
                }
            }
        }

        private fun noteOn(channel: Int, note: Int, velocity: Int) {
            val gain = (velocity / 127.0).pow(1.5).toFloat() * VOICE_GAIN
            val regions = bank?.regionsFor(note, velocity).orEmpty()
            if (bank != null && regions.isNotEmpty()) {
                regions.forEach { voices += SampleVoice(bank.pcm, it, channel, note, gain) }
            } else {
                voices += SynthVoice(channel, note, gain)
            }
            while (voices.size > MAX_VOICES) voices.removeAt(0)
        }

        private fun noteOff(channel: Int, note: Int) {
            voices.forEach {
                if (it.channel == channel && it.note == note && !it.keyUp) {
                    it.keyUp = true
                    if (!pedal[channel and 15]) it.release()
                }
            }
        }

        fun render() {
            var l = 0f
            var r = 0f
            for (i in voices.indices.reversed()) {
                val voice = voices[i]
                voice.next()
                if (voice.done) { voices.removeAt(i); continue }
                l += voice.left
                r += voice.right
            }
            left = l
            right = r
        }
    }

    private abstract class Voice(val channel: Int, val note: Int) {
        var keyUp = false
        var left = 0f
        var right = 0f
        var done = false
        abstract fun next()
        abstract fun release()
    }

    /** One SoundFont region: interpolated sample playback with its loop, tuning and ADSR envelope. */
    private class SampleVoice(
        private val pcm: SoundFontBank.PcmData,
        private val region: SoundFontBank.Region,
        channel: Int,
        note: Int,
        velocityGain: Float,
    ) : Voice(channel, note) {
        private val step = 2.0.pow(
            ((note - region.rootKey) * 100 + region.coarseTune * 100 + region.fineTune + region.pitchCorrection) / 1200.0
        ) * region.sampleRate / SAMPLE_RATE
        private val gain = velocityGain * 10.0.pow(-region.attenuation.coerceAtLeast(0) / 200.0).toFloat()
        private var position = region.startFrame.toDouble()
        private var time = 0.0
        private var releasedAt = -1.0
        private var releaseLevel = 0.0

        override fun release() {
            if (releasedAt >= 0) return
            releaseLevel = level(time)
            releasedAt = time
        }

        private fun level(t: Double): Double = with(region) {
            when {
                t < attackSeconds -> t / attackSeconds
                t < attackSeconds + holdSeconds -> 1.0
                t < attackSeconds + holdSeconds + decaySeconds -> 1.0 - (1.0 - sustainGain) * (t - attackSeconds - holdSeconds) / decaySeconds
                else -> sustainGain
            }
        }

        override fun next() {
            val envelope = if (releasedAt < 0) level(time) else {
                val t = time - releasedAt
                if (t >= region.releaseSeconds) { done = true; return }
                releaseLevel * (1.0 - t / region.releaseSeconds)
            }
            // Sample modes 1 and 3 loop; 3 plays on past the loop after the key is released.
            val loops = region.sampleModes and 1 != 0 && region.loopEnd - region.loopStart > 1 && !(releasedAt >= 0 && region.sampleModes == 3)
            if (loops) while (position >= region.loopEnd) position -= region.loopEnd - region.loopStart
            val index = position.toInt()
            if (index + 1 >= region.endFrame) { done = true; return }
            val fraction = position - index
            val sample = (pcm.get(index) * (1 - fraction) + pcm.get(index + 1) * fraction) / 32768.0
            val value = (sample * envelope).toFloat() * gain
            left = if (region.isRight) 0f else value
            right = if (region.isLeft) 0f else value
            position += step
            time += 1.0 / SAMPLE_RATE
        }
    }

    /** The synthesized piano: a few decaying harmonics, brighter and shorter up the keyboard. */
    private class SynthVoice(channel: Int, note: Int, private val gain: Float) : Voice(channel, note) {
        private val frequency = 440.0 * 2.0.pow((note - 69) / 12.0)
        private val decay = 0.8 + frequency / 400.0
        private var time = 0.0
        private var releasedAt = -1.0

        override fun release() {
            if (releasedAt < 0) releasedAt = time
        }

        override fun next() {
            val fade = if (releasedAt < 0) 1.0 else 1.0 - (time - releasedAt) / RELEASE_SECONDS
            val body = exp(-decay * time)
            if (fade <= 0.0 || body < 0.0005) { done = true; return }
            var sample = 0.0
            for (h in 1..4) {
                sample += sin(2 * PI * frequency * h * time) * exp(-decay * (h - 1) * time) / (h * h)
            }
            val attack = (time * 500).coerceAtMost(1.0)
            val value = (sample * body * fade * attack).toFloat() * gain
            left = value
            right = value
            time += 1.0 / SAMPLE_RATE
        }

        private companion object { const val RELEASE_SECONDS = 0.25 }
    }

    private companion object {
        const val SAMPLE_RATE = 44_100
        const val MAX_VOICES = 64
        const val VOICE_GAIN = 0.3f
        const val TAG = "VelriTra-PhoneMidi"
    }
}
