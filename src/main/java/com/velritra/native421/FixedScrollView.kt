/*
 * A ScrollView that stays at the top-left: every scroll request is redirected to 0,0, touches are
 * neither intercepted nor consumed, and the content is stretched to fill the viewport.
 */
package com.velritra.native421

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class FixedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {
    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(0, 0)
    }

    // 触控全部吞掉，不让窗口滚动。
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = false

    /**
     * Returning false leaves the event unconsumed, so it goes back to the parent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = false

    init {
        isFillViewport = true
    }
}
