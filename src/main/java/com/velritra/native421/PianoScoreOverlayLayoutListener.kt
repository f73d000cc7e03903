/*
 * Sizes and positions pianoScoreOverlay so it covers target, measured in window coordinates
 * against host, once the observed view next lays out.
 */
package com.velritra.native421

import android.view.View
import android.widget.FrameLayout

/**
 * Places the score overlay over the target view, relative to the host, after
 * the next layout pass; runs only once.
 */
internal class PianoScoreOverlayLayoutListener(
    private val host: FrameLayout,
    private val target: View,
    private val activity: MainActivity
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Removing itself first makes this a one-time placement; later layouts leave the overlay
        // where it is.
        view.removeOnLayoutChangeListener(this)
        val hostOrigin = IntArray(2)
        val targetOrigin = IntArray(2)
        host.getLocationInWindow(hostOrigin)
        target.getLocationInWindow(targetOrigin)
        activity.pianoScoreOverlay.layoutParams = FrameLayout.LayoutParams(
            target.width,
            target.height
        ).apply {
            // Margins are the offset between the two window origins: a target at (120, 300) and a
            // host at (20, 100) give margins of 100 and 200.
            leftMargin = targetOrigin[0] - hostOrigin[0]
            topMargin = targetOrigin[1] - hostOrigin[1]
        }
    }
}
