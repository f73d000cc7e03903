/*
 * Renders a PianoScore as a grand staff, three measures per system stacked vertically, and
 * overlays a moving playhead. setScore stores the score and triggers a new measure and draw, and
 * onMeasure sizes the height to fit every system. onDraw lays out each system through drawSystem
 * and drawMeasureNotes, then draws the playhead last so it sits on top. updatePlayhead converts
 * playback seconds into a beat through the tempo map in beatAtSeconds and tells
 * onPlayheadSystemChanged when the cursor moves to another system. The caller can then scroll
 * using scrollYForSystem. The layout constants are repeated in onDraw, drawSystem and
 * drawPlayhead, so changing one without the others misplaces the cursor.
 */
package com.velritra.native421

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.ceil

class PianoScoreView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    /**
     * Stays null until setScore is called; while it is null, onDraw shows only a placeholder
     * message.
     */
    private var score: PianoScore? = null
    private val density = resources.displayMetrics.density

    private val paperColor = Color.rgb(251, 249, 242)
    private val inkColor = Color.rgb(35, 42, 52)
    private val mutedColor = Color.rgb(104, 112, 122)
    private val accentColor = Color.rgb(36, 95, 180)

    private val staffPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkColor
        strokeWidth = dp(1f)
    }
    private val notePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkColor
        style = Paint.Style.FILL
    }
    private val hollowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkColor
        style = Paint.Style.STROKE
        strokeWidth = dp(1.2f)
    }
    /**
     * Shared by the clefs, time signatures, title, accidentals and placeholder, so every user sets
     * color and textSize before drawing.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkColor
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    }
    private val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = mutedColor
        textSize = dp(9f)
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    private val playheadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(36, 112, 220)
        strokeWidth = dp(2f)
    }

    /**
     * A negative value means no playhead has been set yet, and drawPlayhead skips drawing it.
     */
    private var playheadSeconds: Double = -1.0
    var onPlayheadSystemChanged: ((Int) -> Unit)? = null
    /**
     * Starts at -1, which no real system index equals, so the first accepted playhead update
     * always notifies the listener.
     */
    private var lastPlayheadSystem: Int = -1

    init {
        setBackgroundColor(paperColor)
    }

    /**
     * Layout is requested as well as a redraw because the measured height depends on the number of
     * measures.
     */
    fun setScore(value: PianoScore) {
        score = value
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val measureCount = score?.measures?.size ?: 1
        // Rounds up to whole systems, and an empty or missing score still gets one system, e.g. 7
        // measures give ceil(7/3) = 3 systems and a content height of 24 + 3 * 176 = 552 dp.
        val systems = ceil(measureCount / MEASURES_PER_SYSTEM.toDouble()).toInt().coerceAtLeast(1)
        val height = (paddingTop + paddingBottom + dp(24f + systems * SYSTEM_HEIGHT_DP)).toInt()
        setMeasuredDimension(
            width,
            resolveSize(height, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(paperColor)
        val current = score
        if (current == null) {
            textPaint.textSize = dp(15f)
            textPaint.color = mutedColor
            canvas.drawText("Generating piano score…", dp(20f), dp(42f), textPaint)
            return
        }
        val systemCount = ceil(current.measures.size / MEASURES_PER_SYSTEM.toDouble()).toInt().coerceAtLeast(1)
        val staffLabelWidth = dp(48f)
        // The 12 dp right margin and the 48 dp label column come out of the width first, and the
        // rest is split evenly among the three slots, with at least 120 dp in total.
        val availableWidth = (width - dp(12f) - staffLabelWidth).coerceAtLeast(dp(120f))
        val measureWidth = availableWidth / MEASURES_PER_SYSTEM
        for (systemIndex in 0 until systemCount) {
            drawSystem(
                canvas = canvas,
                current = current,
                systemIndex = systemIndex,
                x = staffLabelWidth,
                measureWidth = measureWidth,
                top = dp(20f + systemIndex * SYSTEM_HEIGHT_DP),
            )
        }
        drawPlayhead(canvas, current)
    }

    fun updatePlayhead(seconds: Double) {
        val normalized = seconds.coerceAtLeast(0.0)
        // Changes smaller than 0.04 s are ignored, which avoids a redraw on every tiny tick. The
        // first call always passes because the stored value starts at -1.
        if (abs(normalized - playheadSeconds) < 0.04) return
        playheadSeconds = normalized
        // With no score this gives system 0.
        val system = playheadSystem(score)
        if (system != lastPlayheadSystem) {
            lastPlayheadSystem = system
            onPlayheadSystemChanged?.invoke(system)
        }
        invalidate()
    }

    fun scrollYForSystem(systemIndex: Int): Int {
        // Gives a scroll offset 18 dp above the system top used in onDraw, e.g. system 2 gives 20
        // + 352 - 18 = 354 dp, scaled by density. Negative indices clamp to system 0.
        return (dp(20f + systemIndex.coerceAtLeast(0) * SYSTEM_HEIGHT_DP) - dp(18f)).toInt()
    }

    private fun drawSystem(
        canvas: Canvas,
        current: PianoScore,
        systemIndex: Int,
        x: Float,
        measureWidth: Float,
        top: Float,
    ) {
        // The staves are 6.5 dp apart line to line, and the bass staff's top line lies 92 dp below
        // the treble staff's top line. drawPlayhead repeats these offsets.
        val spacing = dp(6.5f)
        val trebleTop = top + dp(14f)
        val bassTop = trebleTop + dp(92f)
        val bassBottom = bassTop + spacing * 4f
        val systemBottom = bassBottom + dp(24f)
        for (i in 0 until 5) {
            canvas.drawLine(x - dp(34f), trebleTop + i * spacing, width - dp(12f), trebleTop + i * spacing, staffPaint)
            canvas.drawLine(x - dp(34f), bassTop + i * spacing, width - dp(12f), bassTop + i * spacing, staffPaint)
        }
        canvas.drawLine(x - dp(34f), trebleTop, x - dp(34f), bassBottom, staffPaint)
        canvas.drawLine(width - dp(12f), trebleTop, width - dp(12f), bassBottom, staffPaint)
        textPaint.color = inkColor
        textPaint.textSize = dp(34f)
        // The treble and bass clef glyphs are placed in the label column to the left of the first
        // measure.
        canvas.drawText("𝄞", x - dp(31f), trebleTop + dp(31f), textPaint)
        textPaint.textSize = dp(29f)
        canvas.drawText("𝄢", x - dp(31f), bassTop + dp(18f), textPaint)

        val firstMeasure = systemIndex * MEASURES_PER_SYSTEM
        for (slot in 0 until MEASURES_PER_SYSTEM) {
            val measureIndex = firstMeasure + slot
            val mx = x + slot * measureWidth
            // Slot 0 has no barline of its own because the system's left edge line already closes
            // it. Empty slots past the last measure still get barlines, and the continue below
            // skips only their contents.
            if (slot > 0) {
                canvas.drawLine(mx, trebleTop, mx, trebleTop + spacing * 4f, staffPaint)
                canvas.drawLine(mx, bassTop, mx, bassTop + spacing * 4f, staffPaint)
                canvas.drawLine(mx, trebleTop + spacing * 4f, mx, bassTop, staffPaint)
            }
            val measure = current.measures.getOrNull(measureIndex) ?: continue
            val previous = current.measures.getOrNull(measureIndex - 1)
            // A time signature is written at the start of every system and wherever the meter
            // differs from the previous measure. It always goes in the label column.
            if (slot == 0 || previous?.let { it.numerator to it.denominator } != measure.numerator to measure.denominator) {
                textPaint.color = inkColor
                textPaint.textSize = dp(11f)
                canvas.drawText(measure.numerator.toString(), x - dp(15f), trebleTop + dp(17f), textPaint)
                canvas.drawText(measure.denominator.toString(), x - dp(15f), trebleTop + dp(32f), textPaint)
            }
            smallPaint.color = mutedColor
            canvas.drawText(measure.number.toString(), mx + dp(3f), trebleTop - dp(4f), smallPaint)
            drawMeasureNotes(canvas, measure, mx, mx + measureWidth, trebleTop, bassTop, spacing)
        }
        if (systemIndex == 0) {
            textPaint.color = accentColor
            textPaint.textSize = dp(11f)
            canvas.drawText(current.title, x + dp(4f), top + dp(8f), textPaint)
        }
        // The faint separator under a system is drawn only when it falls inside the view.
        if (systemBottom < height) {
            val divider = Paint(staffPaint).apply { color = Color.argb(28, 35, 42, 52) }
            canvas.drawLine(dp(12f), systemBottom, width - dp(12f), systemBottom, divider)
        }
    }

    private fun drawMeasureNotes(
        canvas: Canvas,
        measure: PianoScoreMeasure,
        startX: Float,
        endX: Float,
        trebleTop: Float,
        bassTop: Float,
        spacing: Float,
    ) {
        val left = startX + dp(12f)
        val usableWidth = (endX - startX - dp(24f)).coerceAtLeast(dp(20f))
        // Notes that share an onset and a staff form one chord, drawn at one x with a single stem
        // whose direction and flags come from the chord's first note.
        val grouped = measure.notes.groupBy { it.startBeat to it.treble }
        for ((_, rawNotes) in grouped) {
            val first = rawNotes.first()
            // The x position is proportional to the onset within the measure (note starts are
            // measure-relative), e.g. beat 2 of a 4-beat measure lands halfway across the usable width.
            val beatOffset = (first.startBeat / measure.beats * usableWidth).toFloat()
            val noteX = left + beatOffset
            val isTreble = first.treble
            val staffTop = if (isTreble) trebleTop else bassTop
            // MIDI 64 (E4) and 43 (G2) are the bottom lines of the treble and bass staves. Each
            // diatonic step above them moves the head up half a spacing, so MIDI 67 (G4, index 32
            // vs 30) sits one spacing above the bottom line.
            val referenceIndex = if (isTreble) diatonicIndex(64) else diatonicIndex(43)
            val referenceY = staffTop + spacing * 4f
            val ys = rawNotes.map { note ->
                referenceY - (diatonicIndex(note.midi) - referenceIndex) * spacing / 2f
            }
            rawNotes.forEachIndexed { chordIndex, note ->
                drawLedgerLine(canvas, noteX, ys[chordIndex], staffTop, referenceY, spacing)
                drawNoteHead(canvas, noteX, ys[chordIndex], note.durationBeats)
                drawAccidental(canvas, noteX - dp(11f), ys[chordIndex], note.accidental)
                drawAugmentationDot(canvas, noteX, ys[chordIndex], note.durationBeats)
                if (note.tieStart) drawTie(canvas, noteX + dp(4f), ys[chordIndex], true)
                if (note.tieEnd) drawTie(canvas, noteX - dp(4f), ys[chordIndex], false)
            }
            val minY = ys.minOrNull() ?: referenceY
            val maxY = ys.maxOrNull() ?: referenceY
            // A larger y is lower on screen, so the stem points up when the chord's lowest head is
            // below the middle line.
            val stemUp = maxY > staffTop + spacing * 2f
            val stemX = if (stemUp) noteX + dp(5f) else noteX - dp(5f)
            // Free end of the stem, above the chord when pointing up and below it otherwise.
            val stemTop = if (stemUp) minY - dp(25f) else maxY + dp(25f)
            // Chords of about 3.5 beats or more, such as whole notes, get no stem or flags.
            if (first.durationBeats < 3.5) {
                canvas.drawLine(stemX, if (stemUp) maxY else minY, stemX, stemTop, staffPaint)
                val flags = flagCount(first.durationBeats)
                for (flag in 0 until flags) {
                    // Each further flag is placed 5 dp closer to the note head along the stem.
                    val offset = if (stemUp) dp(flag * 5f) else -dp(flag * 5f)
                    val y = stemTop + offset
                    canvas.drawLine(stemX, y, stemX + dp(7f), y + if (stemUp) dp(8f) else -dp(8f), staffPaint)
                }
            }
        }
    }

    private fun drawPlayhead(canvas: Canvas, current: PianoScore) {
        if (playheadSeconds < 0.0 || current.measures.isEmpty()) return
        val beat = beatAtSeconds(current, playheadSeconds)
        // Find which measure contains this beat, and where in it.
        val measureIndex = current.measures
            .indexOfLast { it.startBeat <= beat + 0.0001 }
            .coerceIn(0, current.measures.lastIndex)
        val measure = current.measures[measureIndex]
        val inSystemIndex = measureIndex / MEASURES_PER_SYSTEM
        val inSystemSlot = measureIndex % MEASURES_PER_SYSTEM
        // Clamping keeps the cursor inside its measure even when the beat runs past the end of the
        // score.
        val beatInMeasure = (beat - measure.startBeat).coerceIn(0.0, measure.beats)
        val staffLabelWidth = dp(48f)
        val availableWidth = (width - dp(12f) - staffLabelWidth).coerceAtLeast(dp(120f))
        val measureWidth = availableWidth / MEASURES_PER_SYSTEM
        val measureLeft = staffLabelWidth + inSystemSlot * measureWidth
        // This uses the same 12 dp inset and 24 dp narrowing as drawMeasureNotes, so a cursor on a
        // note's beat lines up with that note.
        val x = measureLeft + dp(12f) + (beatInMeasure / measure.beats * (measureWidth - dp(24f))).toFloat()
        val systemTop = dp(20f + inSystemIndex * SYSTEM_HEIGHT_DP)
        val spacing = dp(6.5f)
        val trebleTop = systemTop + dp(14f)
        val bassBottom = trebleTop + dp(92f) + spacing * 4f
        val cursorTop = trebleTop - dp(10f)
        val cursorBottom = bassBottom + dp(10f)
        canvas.drawLine(x, cursorTop, x, cursorBottom, playheadPaint)
        // small triangle handle at the top
        val handlePath = Path()
        handlePath.moveTo(x - dp(5f), cursorTop)
        handlePath.lineTo(x + dp(5f), cursorTop)
        handlePath.lineTo(x, cursorTop + dp(7f))
        handlePath.close()
        canvas.drawPath(handlePath, playheadPaint)
    }

    private fun playheadSystem(current: PianoScore?): Int {
        if (current == null) return 0
        val beat = beatAtSeconds(current, playheadSeconds)
        val measureIndex = current.measures
            .indexOfLast { it.startBeat <= beat + 0.0001 }
            .coerceIn(0, (current.measures.size - 1).coerceAtLeast(0))
        return measureIndex / MEASURES_PER_SYSTEM
    }

    private fun drawLedgerLine(canvas: Canvas, x: Float, y: Float, top: Float, bottom: Float, spacing: Float) {
        // The half-spacing threshold stops notes in the space just outside the staff from getting
        // a ledger line. For example, a head one spacing above the top line gets exactly one line,
        // a head half a spacing above gets none, and one and a half spacings above gets one.
        val threshold = spacing / 2f
        if (y < top - threshold) {
            var ly = top - spacing
            while (ly > y - threshold) {
                canvas.drawLine(x - dp(8f), ly, x + dp(8f), ly, staffPaint)
                ly -= spacing
            }
        } else if (y > bottom + threshold) {
            var ly = bottom + spacing
            while (ly < y + threshold) {
                canvas.drawLine(x - dp(8f), ly, x + dp(8f), ly, staffPaint)
                ly += spacing
            }
        }
    }

    private fun drawNoteHead(canvas: Canvas, x: Float, y: Float, durationBeats: Double) {
        val rect = RectF(x - dp(5.8f), y - dp(2.7f), x + dp(5.8f), y + dp(2.7f))
        canvas.save()
        // The tilt is wrapped in save/restore so that later drawing is not rotated.
        canvas.rotate(-18f, x, y)
        // Notes of two beats or more get hollow heads. The outline is redrawn with a thicker
        // stroke, and the 1.2 dp width is then restored because hollowPaint is shared with ties.
        if (durationBeats >= 2.0) {
            canvas.drawOval(rect, hollowPaint)
            hollowPaint.strokeWidth = dp(1.9f)
            canvas.drawOval(rect, hollowPaint)
            hollowPaint.strokeWidth = dp(1.2f)
        } else {
            canvas.drawOval(rect, notePaint)
        }
        canvas.restore()
    }

    private fun drawAccidental(canvas: Canvas, x: Float, y: Float, accidental: Int?) {
        if (accidental == null) return
        textPaint.color = inkColor
        textPaint.textSize = dp(14f)
        // Positive values draw a sharp, negative values a flat, zero a natural, and null draws
        // nothing.
        val glyph = when {
            accidental > 0 -> "♯"
            accidental < 0 -> "♭"
            else -> "♮"
        }
        canvas.drawText(glyph, x - dp(2f), y + dp(5f), textPaint)
    }

    private fun drawAugmentationDot(canvas: Canvas, x: Float, y: Float, durationBeats: Double) {
        // Only durations within 0.08 beats of the listed dotted values get a dot, e.g. 1.5 beats
        // (a dotted quarter) does and 1.4 does not.
        val dotted = listOf(0.75, 1.5, 3.0, 6.0).any { abs(durationBeats - it) < 0.08 }
        if (dotted) canvas.drawCircle(x + dp(9f), y, dp(1.7f), notePaint)
    }

    /**
     * Draws a 12 dp quadratic arc whose ends sit 2 dp above the head and whose middle rises
     * higher. It extends to the right or to the left of x.
     */
    private fun drawTie(canvas: Canvas, x: Float, y: Float, pointingRight: Boolean) {
        val path = Path()
        if (pointingRight) {
            path.moveTo(x, y - dp(2f))
            path.quadTo(x + dp(6f), y - dp(9f), x + dp(12f), y - dp(2f))
        } else {
            path.moveTo(x, y - dp(2f))
            path.quadTo(x - dp(6f), y - dp(9f), x - dp(12f), y - dp(2f))
        }
        canvas.drawPath(path, hollowPaint)
    }

    /**
     * With a quarter note as one beat, 0.5 beats gives one flag, 0.25 gives two and 0.125 gives
     * three.
     */
    private fun flagCount(durationBeats: Double): Int = when {
        durationBeats < 0.20 -> 3
        durationBeats < 0.45 -> 2
        durationBeats < 0.90 -> 1
        else -> 0
    }

    private fun diatonicIndex(midi: Int): Int {
        // Adding 12 before the second modulo keeps the pitch class between 0 and 11. Each sharp
        // maps to the natural below it, so C and C# share a staff position.
        val pitchClass = ((midi % 12) + 12) % 12
        val step = when (pitchClass) {
            0, 1 -> 0  // C
            2, 3 -> 1  // D
            4 -> 2     // E
            5, 6 -> 3  // F
            7, 8 -> 4  // G
            9, 10 -> 5 // A
            else -> 6  // B
        }
        // There are seven steps per octave, with MIDI 60 giving octave 4, e.g. 60 gives (5 - 1) *
        // 7 + 0 = 28.
        return (midi / 12 - 1) * 7 + step
    }

    /**
     * Converts density-independent pixels to pixels with the display density read when the view is
     * created.
     */
    private fun dp(value: Float): Float = value * density

    private fun beatAtSeconds(score: PianoScore, seconds: Double): Double {
        val targetMicros = (seconds.coerceAtLeast(0.0) * 1_000_000.0).toLong()
        // Without tempo events, 500,000 µs per quarter (120 BPM) from tick 0 is assumed.
        val tempo = score.tempoChanges.ifEmpty { listOf(PianoScoreTempo(0, 500_000)) }.sortedBy { it.tick }
        // Time before the first tempo event is counted at that event's tempo.
        var elapsed = tempo.first().tick * tempo.first().microsecondsPerQuarter / score.ticksPerQuarter
        var previousTick = tempo.first().tick
        var previousMicros = tempo.first().microsecondsPerQuarter
        for (entry in tempo.drop(1)) {
            val segmentTicks = entry.tick - previousTick
            val segmentMicros = segmentTicks * previousMicros / score.ticksPerQuarter
            // The walk stops at the tempo segment that contains the target time, so the remaining
            // microseconds are converted at that segment's tempo.
            if (targetMicros <= elapsed + segmentMicros) break
            elapsed += segmentMicros
            previousTick = entry.tick
            previousMicros = entry.microsecondsPerQuarter
        }
        // For example, with 480 ticks per quarter and no tempo changes, 1.5 s gives 1,500,000 *
        // 480 / 500,000 = 1440 ticks, which is beat 3.0.
        val tick = previousTick + (targetMicros - elapsed).coerceAtLeast(0L) * score.ticksPerQuarter / previousMicros
        return tick.toDouble() / score.ticksPerQuarter
    }

    private companion object {
        const val MEASURES_PER_SYSTEM = 3
        /**
         * Used in onMeasure, onDraw, drawPlayhead and scrollYForSystem, so the layout height and
         * scroll targets stay consistent when this changes.
         */
        const val SYSTEM_HEIGHT_DP = 176f
    }
}
