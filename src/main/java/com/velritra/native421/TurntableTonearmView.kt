/*
 * Paints a static tonearm that runs diagonally from a pivot near the top-right corner to a tip
 * near the lower-left, both placed as fractions of the view size. Layers are drawn as shadow,
 * gradient arm, headshell, then pivot base, so each covers the one before. Stroke widths and
 * detail sizes are fixed pixels and do not scale with the view.
 */
package com.velritra.native421

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import kotlin.math.atan2

class TurntableTonearmView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val metalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(145, 0, 0, 0)
        strokeCap = Paint.Cap.ROUND
    }
    private val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width * 0.91f
        val cy = height * 0.075f
        val tipX = width * 0.24f
        val tipY = height * 0.78f

        shadowPaint.strokeWidth = 8f
        // Offset by (3, 5) and 3 px wider than the arm, the shadow shows below and beside it.
        canvas.drawLine(cx + 3f, cy + 5f, tipX + 3f, tipY + 5f, shadowPaint)

        metalPaint.strokeWidth = 5f
        metalPaint.shader = LinearGradient(
            cx,
            cy,
            tipX,
            tipY,
            intArrayOf(
                Color.rgb(248, 227, 186),
                Color.rgb(142, 151, 162),
                Color.rgb(245, 241, 229),
                Color.rgb(82, 68, 49),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawLine(cx, cy, tipX, tipY, metalPaint)
        metalPaint.shader = null

        // This is the direction from pivot to tip; for a 100 by 100 view, the vector (-67, 70.5)
        // gives about 133.5 degrees.
        val angle = Math.toDegrees(
            atan2((tipY - cy).toDouble(), (tipX - cx).toDouble()),
        ).toFloat()
        val layer = canvas.save()
        // Rotating about the tip aligns the headshell's x-axis with the arm, so its rectangles
        // reach 25 px past the tip and 8 px back along the arm.
        canvas.rotate(angle, tipX, tipY)
        rect.set(tipX - 8f, tipY - 10f, tipX + 25f, tipY + 11f)
        detailPaint.color = Color.rgb(30, 27, 24)
        canvas.drawRoundRect(rect, 7f, 7f, detailPaint)
        rect.set(tipX + 4f, tipY - 5f, tipX + 25f, tipY + 6f)
        detailPaint.color = Color.rgb(190, 154, 95)
        canvas.drawRoundRect(rect, 4f, 4f, detailPaint)
        canvas.restoreToCount(layer)

        // The gradient centre is shifted up and to the left of the pivot to suggest light from
        // that side.
        detailPaint.shader = RadialGradient(
            cx - 7f,
            cy - 7f,
            35f,
            intArrayOf(
                Color.rgb(255, 242, 211),
                Color.rgb(146, 150, 155),
                Color.rgb(44, 42, 39),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, 30f, detailPaint)
        detailPaint.shader = null
        detailPaint.color = Color.rgb(25, 24, 23)
        canvas.drawCircle(cx, cy, 11f, detailPaint)
        detailPaint.color = Color.rgb(219, 187, 126)
        canvas.drawCircle(cx, cy, 5f, detailPaint)
    }
}
