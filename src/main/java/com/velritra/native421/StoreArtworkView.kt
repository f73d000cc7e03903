/*
 * Draws a square-ish piano-key artwork tile for a store entry: a diagonal gradient card, a white
 * keyboard in the lower part, black key dividers and keys, and a bold label in the corner. All
 * geometry is proportional to the current width and height, so it scales with layout.
 */
package com.velritra.native421

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

class StoreArtworkView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        // Multiplying by scaledDensity makes the label follow the user's font-size setting.
        textSize = 14f * resources.displayMetrics.scaledDensity
        typeface = Typeface.DEFAULT_BOLD
    }

    var label: String = "SF2"
        set(value) {
            // The label also becomes the accessibility description; invalidate schedules a redraw.
            field = value
            contentDescription = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // Built on each draw so the gradient always spans the current size.
        paint.shader = LinearGradient(
            0f, 0f, width.toFloat(), height.toFloat(),
            intArrayOf(
                Color.rgb(42, 75, 126),
                Color.rgb(18, 116, 103)
            ),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, 15f, 15f, paint)
        // Cleared so the following fills use plain colors instead of the gradient.
        paint.shader = null

        val keyboardTop = height * 0.58f
        val keyboardBottom = height * 0.88f
        paint.color = Color.rgb(245, 247, 250)
        canvas.drawRoundRect(
            RectF(width * 0.12f, keyboardTop, width * 0.88f, keyboardBottom),
            4f,
            4f,
            paint
        )

        paint.color = Color.rgb(27, 32, 42)
        // Seven white keys share the 76% of width from 12% to 88%.
        val whiteWidth = width * 0.76f / 7f
        for (index in 0 until 7) {
            // Index 0 is skipped because the keyboard's left edge needs no divider.
            if (index != 0) {
                val x = width * 0.12f + index * whiteWidth
                canvas.drawLine(x, keyboardTop, x, keyboardBottom, paint)
            }
        }
        // Black key centers in white-key widths from the left edge; 0.8 sits just left of the
        // first divider, and each key is 0.56 white widths wide, ending at 75% height.
        for (blackIndex in floatArrayOf(0.8f, 1.8f, 3.2f, 4.2f, 5.2f)) {
            val x = width * 0.12f + blackIndex * whiteWidth
            canvas.drawRoundRect(
                RectF(x - whiteWidth * 0.28f, keyboardTop, x + whiteWidth * 0.28f, height * 0.75f),
                2f,
                2f,
                paint
            )
        }

        // Fixed pixel offsets, not density-scaled, unlike the text size.
        canvas.drawText(label, 14f, 27f, textPaint)
    }
}
