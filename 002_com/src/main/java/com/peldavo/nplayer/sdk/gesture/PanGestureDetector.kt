/*
 * Turns scroll callbacks from the platform GestureDetector into a begin, move, end pan sequence.
 * onPanBegin can veto a pan. Once a pan is accepted, the panning flag and the saved start event
 * persist until onTouchEvent sees a lift or cancel and calls onPanEnd.
 */
package com.peldavo.nplayer.sdk.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

class PanGestureDetector(
    context: Context,
    private val listener: OnPanGestureListener
) : BaseGestureDetector {
    interface OnPanGestureListener {
        fun onPanBegin(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) : Boolean
        fun onPan(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float)
        fun onPanEnd(e1: MotionEvent, e2: MotionEvent)
    }

    private var panning = false
    private var startEvent : MotionEvent? = null
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // Without the initial down event there is no pan origin, so the scroll is ignored.
            if (e1 == null) return false

            if (!panning) {
                if (!listener.onPanBegin(e1, e2, distanceX, distanceY)) {
                    return false
                }
                panning = true
                startEvent = e1
            }
            listener.onPan(e1, e2, distanceX, distanceY)
            return true
        }
    })

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val processed = gestureDetector.onTouchEvent(e)
        // This runs after the detector, so the last onPan comes before onPanEnd; the start event
        // saved at begin is non-null whenever panning is set.
        if (panning && (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL)) {
            listener.onPanEnd(startEvent!!, e)
            panning = false
            startEvent = null
        }
        return processed
    }
}
