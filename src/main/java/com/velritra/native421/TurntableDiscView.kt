/*
 * Paints a static record: a dark disc with fine groove rings, a metallic rim, a round label
 * holding the cover drawable, a hub and a highlight arc. Every size is a fraction of one radius
 * taken from the smaller view side, so the drawing stays circular and centred in any aspect ratio.
 * Three paints are reused across layers, and each shader is cleared after its draw so the next
 * layer does not inherit it. setPianoOnline is the only state change: it swaps the cover's colour
 * filter and asks for a redraw.
 */
package com.velritra.native421

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import kotlin.math.min

class TurntableDiscView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()
    /**
     * May be null; every use is guarded, so the label gradient still draws without it.
     */
    private val cover: Drawable? = ContextCompat.getDrawable(context, R.drawable.icon)
    private val coverRect = RectF()
    private val coverClip = Path()

    private var pianoOnline = false

    fun setPianoOnline(online: Boolean) {
        // Skips the filter change and the redraw when the state is unchanged.
        if (pianoOnline == online) return
        pianoOnline = online
        cover?.colorFilter = if (online) PIANO_ONLINE_COLOR_FILTER else null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The 2 px margin keeps the 2 px rim stroke, centred on this radius, inside the view; a
        // 200 by 300 view gives an outer radius of 98.
        val outer = min(width, height) / 2f - 2f
        val cx = width / 2f
        val cy = height / 2f

        fillPaint.style = Paint.Style.FILL
        fillPaint.shader = RadialGradient(
            cx - outer * 0.28f,
            cy - outer * 0.32f,
            outer * 1.18f,
            intArrayOf(
                Color.rgb(42, 47, 55),
                Color.rgb(8, 9, 12),
                Color.rgb(1, 2, 3),
            ),
            floatArrayOf(0f, 0.58f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, outer, fillPaint)
        fillPaint.shader = null

        // The arc at the end leaves its translucent colour on the paint; shader strokes take the
        // paint's alpha, so it is made opaque again for every frame.
        linePaint.alpha = 255
        linePaint.shader = SweepGradient(
            cx,
            cy,
            intArrayOf(
                Color.TRANSPARENT,
                Color.argb(120, 220, 226, 236),
                Color.TRANSPARENT,
                Color.argb(60, 192, 152, 95),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.13f, 0.30f, 0.63f, 1f),
        )
        linePaint.strokeWidth = 1.1f
        // Radii run from 0.913 to 0.481 of outer (about 89.5 to 47.1 when outer is 98), stopping
        // short of the label at 0.41.
        for (index in 1..17) {
            canvas.drawCircle(cx, cy, outer * (0.94f - index * 0.027f), linePaint)
        }

        // With null positions, the five colours are spaced evenly along the diagonal of the disc's
        // bounding square.
        linePaint.shader = LinearGradient(
            cx - outer,
            cy - outer,
            cx + outer,
            cy + outer,
            intArrayOf(
                Color.rgb(99, 77, 47),
                Color.rgb(245, 224, 183),
                Color.rgb(78, 87, 99),
                Color.rgb(229, 237, 247),
                Color.rgb(53, 43, 31),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        linePaint.strokeWidth = 2f
        canvas.drawCircle(cx, cy, outer, linePaint)
        linePaint.shader = null

        val labelRadius = outer * 0.41f
        coverRect.set(cx - labelRadius, cy - labelRadius, cx + labelRadius, cy + labelRadius)
        coverClip.reset()
        coverClip.addOval(coverRect, Path.Direction.CW)
        // The canvas is saved and later restored so that only the label fill, cover and sheen are
        // cut to the circle; the ring stroked after restoreToCount is not clipped.
        val layer = canvas.save()
        canvas.clipPath(coverClip)
        fillPaint.shader = RadialGradient(
            cx - labelRadius * 0.30f,
            cy - labelRadius * 0.35f,
            labelRadius * 1.25f,
            intArrayOf(
                Color.rgb(225, 201, 158),
                Color.rgb(104, 73, 39),
                Color.rgb(21, 18, 15),
            ),
            floatArrayOf(0f, 0.52f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, labelRadius, fillPaint)
        fillPaint.shader = null
        cover?.apply {
            // Partial alpha lets the label gradient underneath show through the cover, and the
            // clip trims the cover's square bounds to a circle.
            alpha = 205
            setBounds(
                coverRect.left.toInt(),
                coverRect.top.toInt(),
                coverRect.right.toInt(),
                coverRect.bottom.toInt(),
            )
            draw(canvas)
        }
        glowPaint.shader = LinearGradient(
            coverRect.left,
            coverRect.top,
            coverRect.right,
            coverRect.bottom,
            intArrayOf(
                Color.argb(120, 255, 241, 211),
                Color.TRANSPARENT,
                Color.argb(150, 20, 13, 6),
            ),
            floatArrayOf(0f, 0.42f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, labelRadius, glowPaint)
        glowPaint.shader = null
        canvas.restoreToCount(layer)

        linePaint.shader = SweepGradient(
            cx,
            cy,
            intArrayOf(
                Color.rgb(80, 58, 34),
                Color.rgb(249, 229, 190),
                Color.rgb(148, 157, 169),
                Color.rgb(112, 83, 49),
                Color.rgb(240, 218, 176),
            ),
            null,
        )
        linePaint.strokeWidth = 3f
        canvas.drawCircle(cx, cy, labelRadius, linePaint)
        linePaint.shader = null

        // The hub gradient is offset up and to the left by hub and spans 0.058 of outer, just
        // beyond the 0.055 disc it fills; the small centre dot reuses hub as its radius.
        val hub = outer * 0.018f
        fillPaint.shader = RadialGradient(
            cx - hub,
            cy - hub,
            outer * 0.058f,
            intArrayOf(
                Color.rgb(246, 229, 196),
                Color.rgb(76, 63, 43),
                Color.rgb(7, 8, 11),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, outer * 0.055f, fillPaint)
        fillPaint.shader = null
        fillPaint.color = Color.rgb(113, 145, 182)
        canvas.drawCircle(cx, cy, hub, fillPaint)

        linePaint.color = Color.argb(105, 246, 225, 187)
        linePaint.strokeWidth = outer * 0.012f
        // The arc sits at 0.88 of outer and sweeps 51 degrees clockwise from 211, measured from
        // the positive x-axis. This places it in the upper-left quarter, with no lines drawn to
        // the centre.
        oval.set(cx - outer * 0.88f, cy - outer * 0.88f, cx + outer * 0.88f, cy + outer * 0.88f)
        canvas.drawArc(oval, 211f, 51f, false, linePaint)
    }

    private companion object {
        // Swaps the green and blue channels of the cover.
        val PIANO_ONLINE_COLOR_FILTER = ColorMatrixColorFilter(
            ColorMatrix(
                floatArrayOf(
                    1f, 0f, 0f, 0f, 0f,
                    0f, 0f, 1f, 0f, 0f,
                    0f, 1f, 0f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            ),
        )
    }
}
