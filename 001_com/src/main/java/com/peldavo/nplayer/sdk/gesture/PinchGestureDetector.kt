/*
 * Turns the platform ScaleGestureDetector's scale events into a pinch with a begin, updates and an
 * end. Each touch event passes through onTouchEvent into the scale detector, whose onScale
 * callback starts and reports the pinch, while onTouchEvent itself ends it on release or cancel.
 * The pinching flag is the state the two share.
 */
package com.peldavo.nplayer.sdk.gesture

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import kotlin.math.abs

/**
 * Detect pinch in and out. Similar to the default ScaleListener, except a pinch only begins once the span
 * changes by at least 50 pixels and onPinchBegin accepts it
 */
internal class PinchGestureDetector(context: Context, val listener: OnPinchGestureListener) : BaseGestureDetector {
    interface OnPinchGestureListener {
        fun onPinchBegin(pt: PointF): Boolean
        fun onPinchEnd()
        fun onPinch(scaleFactor: Float, focusX: Float, focusY: Float)
    }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (!pinching) {
                // Because onScale always returns false, the detector keeps previousSpan from the
                // last handled event. This measures the total change since the scale began: a
                // start span of 200 and a current span of 260 give 60, which passes.
                if (abs(detector.previousSpan - detector.currentSpan) < 50) return false // span change below threshold
                // If onPinchBegin refuses, pinching stays false and the test runs again on the
                // next scale event.
                pinching = listener.onPinchBegin(PointF(detector.focusX, detector.focusY))
            }
            if (pinching) {
                // For the same reason, scaleFactor is relative to that starting span, such as
                // 260/200 = 1.3, not a step since the previous event.
                listener.onPinch(detector.scaleFactor, detector.focusX, detector.focusY)
            }
            return false
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
        }
    })

    private var pinching: Boolean = false

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(e)
        // ACTION_UP only comes when the last finger lifts, so lifting one of two fingers does not
        // end the pinch.
        if (pinching && (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL)) {
            listener.onPinchEnd()
            pinching = false
        }
        return pinching
    }
}
