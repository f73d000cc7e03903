/*
 * Turns a parsed MIDI song into a measured piano score: note-on and note-off events are paired
 * into notes, their times are converted to beats and snapped to a quarter-beat grid, and each note
 * is assigned a staff. It then builds measures from the time signatures, gives any note that spans
 * a barline a piece in each measure with tie flags, and writes accidentals per measure against a
 * key signature. The key comes from the song, or is inferred from pitch-class weights. The public
 * helpers reuse the same accidental and key logic on an existing score.
 */
package com.velritra.native421

import java.util.ArrayDeque
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToLong
import kotlin.math.sqrt

object PianoScoreBuilder {
    private const val FALLBACK_TICKS_PER_QUARTER = 480
    private const val FALLBACK_TEMPO_BEAT_MILLIS = 500.0
    /**
     * Grid step in beats. Every start is snapped to it, and it is the minimum length for a note or
     * a clipped piece of one.
     */
    private const val QUANTUM_BEATS = 0.25
    private val SHARP_ORDER = listOf(3, 0, 4, 1, 5, 2, 6)
    private val FLAT_ORDER = listOf(6, 2, 5, 1, 4, 0, 3)
    private val MAJOR_TONICS = intArrayOf(11, 6, 1, 8, 3, 10, 5, 0, 7, 2, 9, 4, 11, 6, 1)
    private val MINOR_TONICS = intArrayOf(8, 3, 10, 5, 0, 7, 2, 9, 4, 11, 6, 1, 8, 3, 10)
    private val MAJOR_PROFILE =
        doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    private val MINOR_PROFILE =
        doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)
    private val SHARP_SPELLINGS = arrayOf(
        Spelling(0, 0), Spelling(0, 1), Spelling(1, 0), Spelling(1, 1), Spelling(2, 0),
        Spelling(3, 0), Spelling(3, 1), Spelling(4, 0), Spelling(4, 1), Spelling(5, 0),
        Spelling(5, 1), Spelling(6, 0)
    )
    private val FLAT_SPELLINGS = arrayOf(
        Spelling(0, 0), Spelling(1, -1), Spelling(1, 0), Spelling(2, -1), Spelling(2, 0),
        Spelling(3, 0), Spelling(4, -1), Spelling(4, 0), Spelling(5, -1), Spelling(5, 0),
        Spelling(6, -1), Spelling(6, 0)
    )

    /**
     * Open note-ons are queued per (track, channel, pitch) and closed first-in first-out, so
     * overlapping repeats of one pitch pair up in order. A note-off with nothing open is dropped,
     * and a note that would end at or before its start is stretched to one tick.
     */
    fun build(title: String, song: MidiSongParser.Song): PianoScore {
        val ticksPerQuarter = song.ticksPerQuarter
            .takeIf { it > 0 }
            ?: FALLBACK_TICKS_PER_QUARTER
        val open = HashMap<NoteKey, ArrayDeque<NoteStart>>()
        val raw = ArrayList<RawNote>()

        for (event in song.events) when (event) {
            is MidiSongParser.NoteOn -> {
                val key = NoteKey(event.track, event.channel, event.note)
                open.getOrPut(key) { ArrayDeque() }
                    .addLast(NoteStart(metricTick(event.tick, event.timeMs, ticksPerQuarter), event.velocity))
            }
            is MidiSongParser.NoteOff -> {
                val key = NoteKey(event.track, event.channel, event.note)
                val start = open[key]?.pollFirst() ?: continue
                val endTick = metricTick(event.tick, event.timeMs, ticksPerQuarter)
                raw.add(RawNote(
                    midi = event.note,
                    startTick = start.tick,
                    endTick = endTick.coerceAtLeast(start.tick + 1L),
                    channel = event.channel,
                    track = event.track,
                    velocity = start.velocity
                ))
            }
            is MidiSongParser.ControlChange -> Unit
        }
        // Note-ons that never receive a note-off are closed at the song's end. That end is
        // converted the same way as event times.
        val fallbackEnd = metricTick(song.durationTicks, song.durationMs, ticksPerQuarter)
        for ((key, starts) in open) while (starts.isNotEmpty()) {
            val start = starts.removeFirst()
            raw.add(RawNote(key.midi, start.tick, fallbackEnd.coerceAtLeast(start.tick + 1L),
                key.channel, key.track, start.velocity))
        }
        require(raw.isNotEmpty()) { "The current track has no notes that can be notated" }

        val piano = inferTrebleVoices(raw)
        // Beats are ticks divided by ticks per quarter. Duration is quantize(end) minus
        // quantize(start), with a floor of one grid step. For example, a start of 1.13 and an end
        // of 1.2 both snap to 1.25, so the note gets 0.25.
        val quantized = raw.map { note ->
            val start = note.startTick.toDouble() / ticksPerQuarter
            val end = note.endTick.toDouble() / ticksPerQuarter
            // Voices missing from the map, which means every note when there is only one voice,
            // are staffed by their own pitch against 60.
            val treble = piano[VoiceKey(note.track, note.channel)] ?: (note.midi >= 60)
            PianoScoreNote(
                midi = note.midi.coerceIn(21, 108),
                startBeat = quantize(start),
                durationBeats = max(QUANTUM_BEATS, quantize(end) - quantize(start)),
                treble = treble,
                channel = note.channel,
                track = note.track,
                velocity = note.velocity
            )
        }.sortedWith(compareBy<PianoScoreNote> { it.startBeat }
            .thenBy { !it.treble }
            .thenByDescending { it.midi })

        val totalBeats = quantized.maxOfOrNull { it.startBeat + it.durationBeats } ?: 1.0
        val signatures = normalizedTimeSignatures(song, ticksPerQuarter)
        val windows = buildMeasureWindows(totalBeats, signatures)
        val songKey = song.keySignatures.firstOrNull()?.sharpsFlats?.coerceIn(-7, 7)
        // A song key signature of zero is treated like no key signature, so the key is inferred
        // instead.
        val key = songKey?.takeIf { it != 0 } ?: inferKeySignature(quantized)
        val measures = windows.mapIndexed { index, window ->
            val measureNotes = notesForMeasure(quantized, window)
            PianoScoreMeasure(
                number = index + 1,
                startBeat = window.startBeat,
                beats = window.endBeat - window.startBeat,
                numerator = window.numerator,
                denominator = window.denominator,
                notes = applyAccidentals(measureNotes, key)
            )
        }
        val tempos = song.tempoChanges
            .filter { it.microsecondsPerQuarter > 0 }
            .map { PianoScoreTempo(it.tick.coerceAtLeast(0L), it.microsecondsPerQuarter) }
            .sortedBy { it.tick }
            .ifEmpty { listOf(PianoScoreTempo(0L, 500_000)) }
        return PianoScore(
            title = title,
            notes = quantized,
            measures = measures,
            timeSignatures = signatures,
            keySignature = key,
            ticksPerQuarter = ticksPerQuarter,
            tempoChanges = tempos
        )
    }

    fun inferredKeySignature(score: PianoScore): Int = inferKeySignature(score.notes)

    /**
     * Every measure starts again from notes with no alteration, so the new accidentals depend only
     * on the new key. A tied continuation keeps a null alteration because applyAccidentals skips
     * it.
     */
    fun withKeySignature(score: PianoScore, signature: Int): PianoScore {
        val key = signature.coerceIn(-7, 7)
        val measures = score.measures.map { measure ->
            // Clear the existing accidentals and recompute them for the new key.
            val baseNotes = measure.notes.map { it.copy(accidental = null) }
            measure.copy(notes = applyAccidentals(baseNotes, key))
        }
        return score.copy(measures = measures, keySignature = key)
    }

    fun withTitle(score: PianoScore, title: String): PianoScore =
        score.copy(title = title.trim().ifBlank { score.title })

    /**
     * Notes are grouped into voices by (track, channel), and each voice is ranked by its median
     * pitch, taken as the upper middle element of the sorted list. With fewer than two voices the
     * map is empty.
     */
    private fun inferTrebleVoices(notes: List<RawNote>): Map<VoiceKey, Boolean> {
        val grouped = notes.groupBy { VoiceKey(it.track, it.channel) }
        if (grouped.size < 2) return emptyMap()
        val voices = grouped.mapValues { (_, events) ->
            val medians = events.map { it.midi }.sorted()
            medians[medians.size / 2]
        }.entries.sortedBy { it.value }
        // The highest voice is always treble; the others are treble unless their median lies below middle C.
        return voices.mapIndexed { index, voice ->
            voice.key to (index == voices.lastIndex ||
                !((index == 0 && voice.value < 60) || voice.value < 60))
        }.toMap()
    }

    private fun normalizedTimeSignatures(
        song: MidiSongParser.Song,
        division: Int
    ): List<PianoScoreTimeSignature> {
        // Signatures with a non-positive numerator or denominator are dropped. The rest get a
        // quantized start beat and are sorted by start.
        val parsed = song.timeSignatures
            .mapNotNull {
                if (it.numerator <= 0 || it.denominator <= 0) null
                else PianoScoreTimeSignature(
                    quantize(it.tick.toDouble() / division),
                    it.numerator,
                    it.denominator
                )
            }
            .sortedBy { it.startBeat }
            .toMutableList()
        // Measure building needs a signature at beat 0, so 4/4 is inserted there when none starts
        // within 0.0001 of it.
        if (parsed.none { it.startBeat <= 0.0001 }) {
            parsed.add(0, PianoScoreTimeSignature(0.0, 4, 4))
        }
        // Only exact duplicates are removed. Two different meters at the same beat both stay, and
        // buildMeasureWindows uses the later one in the list.
        return parsed
            .distinctBy { it.startBeat to (it.numerator to it.denominator) }
    }

    internal data class MeasureWindow(
        val startBeat: Double,
        val endBeat: Double,
        val numerator: Int,
        val denominator: Int
    )

    /**
     * A measure lasts numerator × 4 / denominator beats, so 6/8 gives 3. It is cut short when the
     * next signature starts inside it. For example, a 4/4 measure from beat 0 with a 3/4 change at
     * beat 2 becomes the window [0, 2). Output stops at totalBeats or after 4096 windows.
     */
    private fun buildMeasureWindows(
        totalBeats: Double,
        signatures: List<PianoScoreTimeSignature>
    ): List<MeasureWindow> {
        val windows = ArrayList<MeasureWindow>()
        var current = signatures.first()
        var index = 0
        var beat = 0.0
        var guard = 0
        while (beat < totalBeats - 0.0001 && guard++ < 4_096) {
            // Advance to the latest time signature starting at or before this beat.
            var candidateIndex = index
            while (candidateIndex + 1 < signatures.size &&
                signatures[candidateIndex + 1].startBeat <= beat + 0.0001) {
                current = signatures[candidateIndex + 1]
                index = candidateIndex + 1
                candidateIndex++
            }
            val nextTimeSignature = signatures.getOrNull(index + 1)?.startBeat
            val naturalEnd = beat + current.numerator * 4.0 / current.denominator
            val end = if (nextTimeSignature != null && nextTimeSignature > beat + 0.0001 &&
                nextTimeSignature < naturalEnd) nextTimeSignature else naturalEnd
            windows.add(MeasureWindow(beat, end, current.numerator, current.denominator))
            beat = end
        }
        /**
         * Only reached when totalBeats is within 0.0001 of zero or below. Then one 4/4 window is
         * returned.
         */
        return windows.ifEmpty { listOf(MeasureWindow(0.0, 4.0, 4, 4)) }
    }

    /**
     * A note that overlaps the window is clipped to it and rebased to the window's start. For
     * example, a note from 3.5 lasting 1.0 becomes 3.5 with duration 0.5 and tieEnd in [0, 4),
     * then 0.0 with duration 0.5 and tieStart in [4, 8).
     */
    private fun notesForMeasure(
        notes: List<PianoScoreNote>,
        window: MeasureWindow
    ): List<PianoScoreNote> = notes.mapNotNull { note ->
        val noteEnd = note.startBeat + note.durationBeats
        if (note.startBeat >= window.endBeat - 0.0001 ||
            noteEnd <= window.startBeat + 0.0001) return@mapNotNull null
        val start = max(note.startBeat, window.startBeat)
        val end = min(noteEnd, window.endBeat)
        // The duration floor can stretch a clipped piece past the barline. The tie flags still use
        // the unclipped note's ends.
        if (end <= start + 0.0001) null else note.copy(
            startBeat = start - window.startBeat,
            durationBeats = max(QUANTUM_BEATS, end - start),
            tieStart = note.startBeat < window.startBeat - 0.0001,
            tieEnd = noteEnd > window.endBeat + 0.0001
        )
    }.sortedWith(compareBy<PianoScoreNote> { it.startBeat }
        .thenBy { !it.treble }
        .thenByDescending { it.midi })

    /**
     * Accidental state lives only for one call, so it resets every measure. It is keyed by letter
     * and midi / 12, so the same letter in another octave is tracked separately. An alteration is
     * written only when the spelling differs from the key or from an earlier accidental on that
     * letter and octave. For example, in key 0, midi 61 is spelled (0, 1) and marked 1. A later 60
     * in the same octave is spelled (0, 0), which differs from the remembered 1, so it is marked
     * 0.
     */
    private fun applyAccidentals(
        notes: List<PianoScoreNote>,
        keySignature: Int
    ): List<PianoScoreNote> {
        val active = HashMap<Pair<Int, Int>, Int>()
        return notes.map { note ->
            if (note.tieStart) return@map note
            val spelling = spell(note.midi, keySignature)
            val stateKey = spelling.letter to (note.midi / 12)
            val keyAlteration = expectedAlteration(keySignature, spelling.letter)
            val expected = active.getOrPut(stateKey) { keyAlteration }
            if (spelling.alteration != expected) {
                active[stateKey] = spelling.alteration
                note.copy(accidental = spelling.alteration)
            } else note
        }
    }

    /**
     * A positive key alters the first keySignature letters of SHARP_ORDER by +1. A negative key
     * alters the first −keySignature letters of FLAT_ORDER by −1.
     */
    private fun expectedAlteration(keySignature: Int, letter: Int) = when {
        keySignature >= 0 -> if (SHARP_ORDER.take(keySignature).contains(letter)) 1 else 0
        else -> if (FLAT_ORDER.take(-keySignature).contains(letter)) -1 else 0
    }

    private fun spell(midi: Int, keySignature: Int): Spelling =
        if (keySignature < 0) FLAT_SPELLINGS[midi.mod(12)] else SHARP_SPELLINGS[midi.mod(12)]

    // Uses the event tick when known, otherwise derives it from the time at the fallback tempo.
    private fun metricTick(tick: Long, timeMs: Long, division: Int): Long {
        if (tick >= 0L) return tick
        // At 500 ms per beat, 1000 ms with division 480 gives 2 × 480 = 960 ticks.
        return (timeMs / FALLBACK_TEMPO_BEAT_MILLIS * division).roundToLong()
    }

    /**
     * Rounds to the nearest multiple of 0.25 and clamps negatives to 0. For example, 1.13 / 0.25 =
     * 4.52, which rounds to 5, giving 1.25.
     */
    private fun quantize(value: Double): Double = max(0.0, round(value / QUANTUM_BEATS) * QUANTUM_BEATS)

    /**
     * Each pitch class is weighted by the total duration of its notes, each counted as at least
     * 0.25. Every key number from −7 to 7 is scored by the better of its major and minor profile
     * correlations. Because the comparison is strict, a tie keeps the lowest key number.
     */
    private fun inferKeySignature(notes: List<PianoScoreNote>): Int {
        if (notes.isEmpty()) return 0
        val histogram = DoubleArray(12)
        for (note in notes) {
            histogram[note.midi.mod(12)] += note.durationBeats.coerceAtLeast(QUANTUM_BEATS)
        }

        var bestKey = 0
        var bestScore = Double.NEGATIVE_INFINITY

        for (keyNumber in -7..7) {
            val tonic = MAJOR_TONICS[keyNumber + 7]
            val minorTonic = MINOR_TONICS[keyNumber + 7]
            val score = max(
                profileCorrelation(histogram, tonic, MAJOR_PROFILE),
                profileCorrelation(histogram, minorTonic, MINOR_PROFILE)
            )
            if (score > bestScore) {
                bestKey = keyNumber
                bestScore = score
            }
        }
        return bestKey
    }

    private fun profileCorrelation(
        histogram: DoubleArray,
        tonic: Int,
        profile: DoubleArray
    ): Double {
        // The profile is rotated so that its entry 0 lines up with the tonic's pitch class. The
        // result is a Pearson correlation against the histogram.
        val shifted = DoubleArray(12) { degree -> profile[Math.floorMod(degree - tonic, 12)] }
        val hMean = histogram.average()
        val pMean = shifted.average()
        var numerator = 0.0
        var hDenom = 0.0
        var pDenom = 0.0
        for (i in 0 until 12) {
            val h = histogram[i] - hMean
            val p = shifted[i] - pMean
            numerator += h * p
            hDenom += h * h
            pDenom += p * p
        }
        // A flat histogram or profile has no variance, so the score is 0 instead of a division by
        // zero.
        if (hDenom <= 0.000001 || pDenom <= 0.000001) return 0.0
        return numerator / sqrt(hDenom * pDenom)
    }

    /**
     * Identifies one sounding pitch so note-offs pair with the right note-ons.
     */
    private data class NoteKey(val track: Int, val channel: Int, val midi: Int)
    private data class NoteStart(val tick: Long, val velocity: Int)
    private data class RawNote(
        val midi: Int,
        val startTick: Long,
        val endTick: Long,
        val channel: Int,
        val track: Int,
        val velocity: Int
    )
    private data class VoiceKey(val track: Int, val channel: Int)
    /**
     * A letter index and an alteration of −1, 0 or 1, read from the spelling tables by pitch
     * class.
     */
    private data class Spelling(val letter: Int, val alteration: Int)
}
