/*
 * Builds a MusicXML 4.0 partwise document for one two-staff piano part from a PianoScore and
 * returns it as a single string. export walks the measures in order. It writes attributes on the
 * first measure and whenever the time signature changes. It then renders the treble staff as
 * voices 1 and up and the bass staff as voices 5 and up. Each staff's notes are split into
 * non-overlapping voice lanes, and each lane is written as notes plus filler rests. All durations
 * are ticks, with score.ticksPerQuarter serving as the MusicXML divisions.
 */
package com.velritra.native421

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** 将标准化乐谱对象导出为 MusicXML。 */
object PianoScoreMusicXmlExporter {
    fun export(score: PianoScore): String {
        return buildString {
            append("""<?xml version="1.0" encoding="UTF-8"?>""")
            append("\n")
            append("""<score-partwise version="4.0">""")
            append("<work><work-title>")
            append(escape(score.title))
            append("</work-title></work>")
            append("<part-list><score-part id=\"P1\"><part-name>Piano</part-name>")
            append("<score-instrument id=\"P1-I1\"><instrument-name>Piano</instrument-name></score-instrument>")
            append("<midi-instrument id=\"P1-I1\"><midi-channel>1</midi-channel><midi-program>1</midi-program></midi-instrument>")
            append("</score-part></part-list><part id=\"P1\">")

            // These track the previous measure's time signature, so a later measure emits a time
            // element only when its numerator or denominator differs, for example 4/4 followed by
            // 3/4.
            var lastNumerator = -1
            var lastDenominator = -1
            score.measures.forEachIndexed { index, measure ->
                append("""<measure number="${measure.number}">""")
                if (index == 0) {
                    appendAttributes(score, measure, includeAll = true)
                    appendTempo(score)
                } else if (lastNumerator != measure.numerator || lastDenominator != measure.denominator) {
                    appendAttributes(score, measure, includeAll = false)
                }
                lastNumerator = measure.numerator
                lastDenominator = measure.denominator

                // This is computed once per measure, so both staves pad their voices and back up
                // by the same tick count.
                val durations = measureDuration(score, measure)
                // Treble voices start at 1 and bass voices at 5, so up to four treble lanes keep
                // numbers distinct from the bass voices.
                appendStaff(score, measure, treble = true, voiceBase = 1, staffNumber = 1, measureDuration = durations)
                appendStaff(score, measure, treble = false, voiceBase = 5, staffNumber = 2, measureDuration = durations)
                append("</measure>")
            }
            append("</part></score-partwise>")
        }
    }

    /**
     * With includeAll false, only the time element is written. Divisions, key, staff count and the
     * G and F clefs appear only in the first measure.
     */
    private fun StringBuilder.appendAttributes(score: PianoScore, measure: PianoScoreMeasure, includeAll: Boolean) {
        append("<attributes>")
        if (includeAll) {
            append("<divisions>${score.ticksPerQuarter}</divisions>")
            append("<key><fifths>${score.keySignature}</fifths></key>")
        }
        append("<time><beats>${measure.numerator}</beats><beat-type>${measure.denominator}</beat-type></time>")
        if (includeAll) {
            append("<staves>2</staves>")
            append("<clef number=\"1\"><sign>G</sign><line>2</line></clef>")
            append("<clef number=\"2\"><sign>F</sign><line>4</line></clef>")
        }
        append("</attributes>")
    }

    private fun StringBuilder.appendTempo(score: PianoScore) {
        // Falls back to 120 BPM when the first tempo change is missing or invalid.
        val microsecondsPerQuarter = score.tempoChanges.firstOrNull()?.microsecondsPerQuarter?.takeIf { it > 0 }
            ?: 500000
        // For example, 500000 microseconds per quarter gives 60000000 / 500000 = 120.0, printed as
        // 120, and 400000 gives 150.
        val bpm = 60_000_000.0 / microsecondsPerQuarter
        append("<direction placement=\"above\"><direction-type><metronome>")
        append("<beat-unit>quarter</beat-unit><per-minute>${formatNumber(bpm)}</per-minute>")
        append("</metronome></direction-type><sound tempo=\"${formatNumber(bpm)}\"/></direction>")
    }

    private fun StringBuilder.appendStaff(
        score: PianoScore,
        measure: PianoScoreMeasure,
        treble: Boolean,
        voiceBase: Int,
        staffNumber: Int,
        measureDuration: Int,
    ) {
        // Notes are sorted by start beat and then by highest pitch first, so within each chord the
        // top note is written first and the rest carry chord markers.
        val staffNotes = measure.notes
            .filter { it.treble == treble }
            .sortedWith(compareBy<PianoScoreNote> { it.startBeat }.thenByDescending { it.midi })
        val lanes = staffNotes.assignVoiceLanes(score)
        lanes.forEachIndexed { index, notes ->
            appendVoice(score, notes, voiceBase + index, staffNumber, measureDuration)
            // appendVoice pads each lane with rests up to measureDuration, so backing up that many
            // ticks lets the next lane or staff start again at the measure start.
            append("<backup><duration>${measureDuration}</duration></backup>")
        }
    }

    /**
     * Uses greedy first-fit: chords are visited in tick order, and each goes to the first lane
     * whose notes have ended, otherwise a new lane is opened. At 480 ticks per quarter, a half
     * note at tick 0 makes lane 0 busy until 960, so a chord at 480 opens lane 1, while a chord at
     * 960 reuses lane 0.
     */
    private fun List<PianoScoreNote>.assignVoiceLanes(score: PianoScore): List<List<PianoScoreNote>> {
        val lanes = mutableListOf<VoiceLane>()
        // Notes whose start beats round to the same tick form one chord and always share a lane.
        val byTick = groupBy { (it.startBeat * score.ticksPerQuarter).roundToInt() }.toSortedMap()
        byTick.forEach { (tick, chord) ->
            val duration = chord.maxOf { (it.durationBeats * score.ticksPerQuarter).roundToInt().coerceAtLeast(1) }
            val endTick = tick + duration
            val lane = lanes.firstOrNull { it.endTick <= tick } ?: VoiceLane().also { lanes += it }
            lane.notes.addAll(chord)
            lane.endTick = maxOf(lane.endTick, endTick)
        }
        return lanes.map { it.notes }
    }

    private fun StringBuilder.appendVoice(
        score: PianoScore,
        notes: List<PianoScoreNote>,
        voice: Int,
        staffNumber: Int,
        measureDuration: Int,
    ) {
        // The cursor is the tick up to which this lane has been written, measured from the measure
        // start.
        var cursor = 0
        val byTick = notes.groupBy { (it.startBeat * score.ticksPerQuarter).roundToInt() }.toSortedMap()
        byTick.forEach { (tick, chord) ->
            if (tick > cursor) {
                appendRests(score, cursor, tick - cursor, voice, staffNumber)
            }
            // Every note of the chord is written with the longest member's duration, so the chord
            // stays one vertical event of a single length.
            val maxDurationBeats = chord.maxOf { it.durationBeats }
            chord.forEachIndexed { index, note ->
                appendNote(score, note, maxDurationBeats, chord = index > 0, voice, staffNumber)
            }
            // maxOf keeps the cursor from moving backwards. A chord starting before the cursor
            // gets no rest, and the cursor stays at the later end.
            cursor = maxOf(cursor, tick + (maxDurationBeats * score.ticksPerQuarter).roundToInt().coerceAtLeast(1))
        }
        if (cursor < measureDuration) {
            appendRests(score, cursor, measureDuration - cursor, voice, staffNumber)
        }
    }

    private fun StringBuilder.appendNote(
        score: PianoScore,
        note: PianoScoreNote,
        durationBeats: Double,
        chord: Boolean,
        voice: Int,
        staffNumber: Int,
    ) {
        val duration = (durationBeats * score.ticksPerQuarter).roundToInt().coerceAtLeast(1)
        append("<note>")
        if (chord) append("<chord/>")
        appendPitch(note.midi, score.keySignature)
        append("<duration>$duration</duration>")
        if (note.tieStart) append("<tie type=\"stop\"/>")
        if (note.tieEnd) append("<tie type=\"start\"/>")
        append("<voice>$voice</voice><type>${noteType(durationBeats)}</type>")
        // A note gets at most one dot, added when its length is near a dotted value. noteType
        // already picks the undotted base, so 1.5 beats becomes a quarter with a dot.
        repeat(dotCount(durationBeats)) { append("<dot/>") }
        // Positive values render as sharp, negative as flat and zero as natural. A null value
        // writes no accidental element.
        note.accidental?.let { accidental ->
            val text = when {
                accidental > 0 -> "sharp"
                accidental < 0 -> "flat"
                else -> "natural"
            }
            append("<accidental>$text</accidental>")
        }
        append("<staff>$staffNumber</staff>")
        if (note.tieStart || note.tieEnd) {
            append("<notations>")
            if (note.tieStart) append("<tied type=\"stop\"/>")
            if (note.tieEnd) append("<tied type=\"start\"/>")
            append("</notations>")
        }
        append("</note>")
    }

    /**
     * Splits a gap into successive rests, largest notatable length first. A zero or negative gap
     * writes nothing.
     */
    private fun StringBuilder.appendRests(score: PianoScore, start: Int, duration: Int, voice: Int, staffNumber: Int) {
        var remaining = duration.coerceAtLeast(0)
        while (remaining > 0) {
            val segment = largestNotatableDuration(remaining, score.ticksPerQuarter)
            append("<note><rest/><duration>$segment</duration><voice>$voice</voice><type>${noteType(segment.toDouble() / score.ticksPerQuarter)}</type><staff>$staffNumber</staff></note>")
            remaining -= segment
        }
    }

    /**
     * The candidates are whole through 64th lengths, dotted ones included, in ticks, floored at 1
     * and de-duplicated. At 480 divisions, a remainder of 1200 yields 960 and then 240. A
     * remainder smaller than every candidate, such as 10 ticks, is returned whole.
     */
    private fun largestNotatableDuration(remaining: Int, divisions: Int): Int {
        val candidates = listOf(
            divisions * 4,
            divisions * 3,
            divisions * 2,
            divisions * 3 / 2,
            divisions,
            divisions * 3 / 4,
            divisions / 2,
            divisions * 3 / 8,
            divisions / 4,
            divisions / 8,
            divisions / 16,
        ).map { it.coerceAtLeast(1) }.distinct().sortedDescending()
        return candidates.firstOrNull { it <= remaining } ?: remaining
    }

    /**
     * Negative key signatures use flat spellings and all others use sharps. MIDI 61 is D with
     * alter -1 in a flat key and C with alter 1 otherwise, in octave 61 / 12 - 1 = 4.
     */
    private fun StringBuilder.appendPitch(midi: Int, keySignature: Int) {
        // The double modulo keeps the index within 0..11 even for negative input.
        val pitchClass = ((midi % 12) + 12) % 12
        val sharpSteps = arrayOf("C", "C", "D", "D", "E", "F", "F", "G", "G", "A", "A", "B")
        val flatSteps = arrayOf("C", "D", "D", "E", "E", "F", "G", "G", "A", "A", "B", "B")
        val sharpAlters = intArrayOf(0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0)
        val flatAlters = intArrayOf(0, -1, 0, -1, 0, 0, -1, 0, -1, 0, -1, 0)
        val step = if (keySignature < 0) flatSteps[pitchClass] else sharpSteps[pitchClass]
        val alter = if (keySignature < 0) flatAlters[pitchClass] else sharpAlters[pitchClass]
        append("<pitch><step>$step</step>")
        if (alter != 0) append("<alter>$alter</alter>")
        append("<octave>${(midi / 12) - 1}</octave></pitch>")
    }

    /**
     * Picks the largest base type not exceeding the length, so 3 beats is a half and 0.75 is an
     * eighth. Inputs below 1/16 beat are raised, so the result is never shorter than 64th.
     */
    private fun noteType(durationBeats: Double): String {
        val value = durationBeats.coerceAtLeast(1.0 / 16.0)
        return when {
            value >= 4.0 -> "whole"
            value >= 2.0 -> "half"
            value >= 1.0 -> "quarter"
            value >= 0.5 -> "eighth"
            value >= 0.25 -> "16th"
            value >= 0.125 -> "32nd"
            else -> "64th"
        }
    }

    private fun dotCount(durationBeats: Double): Int {
        val dottedDurations = listOf(0.75, 1.5, 3.0, 6.0)
        // The 0.08 beat tolerance absorbs rounding, so 1.45 beats still counts as a dotted
        // quarter.
        return if (dottedDurations.any { abs(durationBeats - it) < 0.08 }) 1 else 0
    }

    /**
     * Gives the measure length in ticks, for example 3 beats at 480 per quarter is 1440, and never
     * less than 1.
     */
    private fun measureDuration(score: PianoScore, measure: PianoScoreMeasure): Int {
        return (measure.beats * score.ticksPerQuarter).roundToInt().coerceAtLeast(1)
    }

    /**
     * Whole values print without decimals. Others print with two digits and a dot separator
     * regardless of device locale, so 128.5 becomes 128.50.
     */
    private fun formatNumber(value: Double): String {
        return if (value.toInt().toDouble() == value) value.toInt().toString() else String.format(Locale.US, "%.2f", value)
    }

    /**
     * Replaces the five XML special characters with entities so the title text cannot break the
     * markup.
     */
    private fun escape(value: String): String = buildString(value.length) {
        value.forEach { char ->
            when (char) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&apos;")
                else -> append(char)
            }
        }
    }

    /**
     * A mutable accumulator used only by assignVoiceLanes. endTick starts at 0, so the first chord
     * always lands in the first lane.
     */
    private data class VoiceLane(
        val notes: MutableList<PianoScoreNote> = mutableListOf(),
        var endTick: Int = 0,
    )
}
