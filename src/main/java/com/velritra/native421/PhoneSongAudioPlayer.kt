/*
 * Plays one audio song at a time through MediaPlayer, with media audio attributes, audio focus and
 * a loudness boost. play rejects non-audio tracks, stops any previous player under the lock, takes
 * a new generation number and prepares asynchronously. Every listener compares its captured number
 * with the current generation, so callbacks from a replaced or stopped player do nothing.
 * Completion and error give up focus, release the player and then call the caller's callback.
 * Volume is a 0..1 factor applied both to the player and to the enhancer gain.
 */
package com.velritra.native421

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer

class PhoneSongAudioPlayer(private val context: Context) {
    private var player: MediaPlayer? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Increased by every play and stop; only the player whose request number equals it is live.
     */
    private var generation = 0L
    /**
     * Guards player and generation against listener threads and callers.
     */
    private val lock = Any()
    private val audioFocus = PianoMediaAudioFocus(context)

    @Volatile var isActive = false; private set
    /**
     * Shared by the prepared listener and setPlaybackVolume, so a volume set before prepare
     * finishes is still applied.
     */
    @Volatile private var playbackVolume = 1.0f

    fun play(
        path: String,
        onPrepared: (durationMs: Int) -> Unit,
        onCompleted: () -> Unit,
        onError: (what: Int, extra: Int) -> Unit,
        startPositionMs: Int = 0,
        startPaused: Boolean = false
    ): Boolean {
        // Returning here leaves any current song playing untouched.
        if (PhoneTrackPolicy.kind(path) != PhoneTrackKind.AUDIO) return false
        // 新歌开始时恢复默认音量，避免沿用旧倍率。
        playbackVolume = 1f
        val request: Long
        synchronized(lock) {
            stopLocked()
            isActive = true
            // stopLocked already incremented generation, so callbacks from the old player no
            // longer match this request.
            request = ++generation
        }
        audioFocus.request()
        return startPlayback(path, request, onPrepared, onCompleted, onError, startPositionMs, startPaused)
    }

    private fun startPlayback(
        path: String, request: Long,
        onPrepared: (Int) -> Unit, onCompleted: () -> Unit,
        onError: (Int, Int) -> Unit, startPositionMs: Int, startPaused: Boolean
    ): Boolean {
        // An exception from setDataSource or prepareAsync yields null and is reported through
        // onError; the player built so far is released.
        var built: MediaPlayer? = null
        val created = runCatching {
            MediaPlayer().also { built = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                setDataSource(path)
                setOnPreparedListener { mp ->
                    if (!isCurrent(request)) return@setOnPreparedListener
                    // prepare 完成后立即应用音量。
                    mp.setVolume(playbackVolume, playbackVolume)
                    attachLoudnessEnhancer(mp.audioSessionId)
                    // The start position is clamped to the duration, so a saved position past the
                    // end seeks to the end.
                    if (startPositionMs > 0) mp.seekTo(startPositionMs.coerceAtMost(mp.duration))
                    if (!startPaused) mp.start()
                    onPrepared(mp.duration.coerceAtLeast(0))
                }
                setOnCompletionListener { mp ->
                    if (!isCurrent(request)) return@setOnCompletionListener
                    isActive = false
                    audioFocus.abandon()
                    releaseLocked(request)
                    onCompleted()
                }
                setOnErrorListener { mp, what, extra ->
                    if (!isCurrent(request)) return@setOnErrorListener true
                    isActive = false
                    audioFocus.abandon()
                    releaseLocked(request)
                    onError(what, extra)
                    true
                }
                prepareAsync()
            }
        }.getOrNull()
        if (created == null) {
            // State and focus are cleared only if no newer play or stop has taken over.
            built?.release()
            synchronized(lock) { if (generation == request) { player?.release(); player = null; isActive = false; audioFocus.abandon() } }
            onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            return false
        }
        synchronized(lock) {
            // If play or stop ran while this player was being built, the new player is released at
            // once.
            if (generation == request) player = created else created.release()
        }
        return true
    }

    fun pause() { runCatching { player?.pause() } }
    fun resume(): Boolean {
        if (!isActive) return false
        // Returns false when inactive or when start throws.
        return runCatching { player?.start(); true }.getOrDefault(false)
    }

    fun currentPositionMs(): Int = runCatching { player?.currentPosition ?: 0 }.getOrDefault(0)
    fun seekTo(positionMs: Int): Boolean = runCatching {
        // The result tells whether a player existed to seek.
        player?.seekTo(positionMs.coerceAtLeast(0)); player != null
    }.getOrDefault(false)

    fun setPlaybackVolume(value: Float) {
        playbackVolume = value.coerceIn(0f, 1f)
        runCatching { player?.setVolume(playbackVolume, playbackVolume) }
        // The gain scales with volume; for example, 0.5 gives 750 millibels.
        runCatching { loudnessEnhancer?.setTargetGain((SONG_BOOST_MILLIBELS * playbackVolume).toInt()) }
    }

    fun stop() {
        synchronized(lock) { stopLocked() }
    }

    private fun isCurrent(request: Long) = synchronized(lock) { generation == request }
    private fun stopLocked() {
        generation++; audioFocus.abandon()
        // Failures in reset or release are ignored, so the fields are always cleared.
        player?.let { runCatching { it.reset(); it.release() } }
        player = null
        runCatching { loudnessEnhancer?.release() }
        loudnessEnhancer = null
        isActive = false
    }
    private fun releaseLocked(request: Long) {
        synchronized(lock) {
            if (generation == request) { player?.release(); player = null }
        }
    }

    private fun attachLoudnessEnhancer(audioSessionId: Int) {
        runCatching {
            // Any earlier enhancer is released before a new one is bound to this session.
            loudnessEnhancer?.release()
            LoudnessEnhancer(audioSessionId).also { enhancer ->
                enhancer.setTargetGain((SONG_BOOST_MILLIBELS * playbackVolume).toInt())
                enhancer.enabled = true
                loudnessEnhancer = enhancer
            }
        }.onFailure {
            // 不支持会话增益的机型仍可播放，只是不使用增益。
            loudnessEnhancer = null
        }
    }

    /**
     * 1500 millibels is a 15 dB boost at full volume.
     */
    private companion object { const val SONG_BOOST_MILLIBELS = 1500 }
}
