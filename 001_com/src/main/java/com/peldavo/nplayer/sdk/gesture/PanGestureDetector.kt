package com.peldavo.nplayer.sdk.gesture

import android.content.Context
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * This GestureDetector detects scroll interpreted as pan. A pan begins only once the finger has moved
 * at least 50 pixels from the down position and onPanBegin accepts it; until then every scroll is tested again.
 * Once a pan has begun, onPanEnd is triggered when the touch is released or cancelled.
 */
internal class PanGestureDetector(context: Context, val listener: OnPanGestureListener) : BaseGestureDetector {
    interface OnPanGestureListener {
        fun onPanBegin(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean
        fun onPanEnd(e1: MotionEvent, e2: MotionEvent)
        fun onPan(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float)
    }

    private val gestureDetector =
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // Without a down event there is no start point to measure from.
                if (e1 == null) return false
                if (!panning) { // A pan hasn't been triggered and we might need to test the threshold
                    val startPoint = PointF(e1.x, e1.y)
                    val currentPoint = PointF(e2.x, e2.y)
                    val dx = startPoint.x - currentPoint.x
                    val dy = startPoint.y - currentPoint.y
                    // Squared distance avoids a square root, since 50² = 2500. Example: moving
                    // (30, 40) gives 900 + 1600 = 2500, which passes.
                    if (dy * dy + dx * dx < 2500f) return false // less than 50 pixels moved

                    // A refusal is not remembered, so the next scroll in the same touch asks
                    // again.
                    if (!listener.onPanBegin(e1, e2, distanceX, distanceY)) return false

                    panning = true
                    // Kept so onPanEnd gets the same start event.
                    startEvent = e1
                }
                listener.onPan(e1, e2, distanceX, distanceY)
                return true
            }
        })

    private var startEvent: MotionEvent? = null
    private var panning = false

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Forwarded first; onPanEnd is reported only after the inner detector has seen the
        // release.
        val result = gestureDetector.onTouchEvent(e)
        if (panning && (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL)) {
            listener.onPanEnd(startEvent!!, e)
            // Reset so onPanEnd fires once per pan.
            panning = false
            startEvent = null
        }
        return result
    }
}
