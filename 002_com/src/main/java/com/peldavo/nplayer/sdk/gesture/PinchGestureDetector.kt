/*
 * Detects a pinch by combining the platform ScaleGestureDetector with a minimum finger spread.
 * Every event goes to the scale detector first. Until a pinch begins, onTouchEvent checks the
 * spread and offers the fingers' centre to the listener. After that, scale updates go to onPinch
 * until an up or cancel action ends the gesture.
 */
package com.peldavo.nplayer.sdk.gesture

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import android.view.ScaleGestureDetector

class PinchGestureDetector(context: Context, private val listener: OnPinchGestureListener) :
    BaseGestureDetector {
    interface OnPinchGestureListener {
        fun onPinchBegin(pt: PointF): Boolean
        fun onPinch(scaleFactor: Float, focusX: Float, focusY: Float)
        fun onPinchEnd()
    }

    private var pinching = false
    private val scaleDetector = ScaleGestureDetector(
        context,
        object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                if (pinching)
                    listener.onPinch(
                        detector.scaleFactor,
                        detector.focusX,
                        detector.focusY
                    )

                // Returning false keeps the detector from resetting its reference span, so
                // scaleFactor stays relative to the span at which scaling began.
                return false
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {

            }
        })

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(e)
        val minSpan = 240
        if (!pinching) {
            val points: List<PointF> =
                (0 until e.pointerCount).map { i -> PointF(e.getX(i), e.getY(i)) }
            // Centroid of all pointers: for example, (0,0) and (200,100) give a centre of
            // (100,50).
            val avg = points.reduce { acc, f -> PointF(acc.x + f.x, acc.y + f.y) }
            val center = PointF(avg.x / e.pointerCount, avg.y / e.pointerCount)
            // A single finger has a span of 0, so it never starts a pinch; two fingers must be
            // roughly more than 240 pixels apart.
            if (scaleDetector.currentSpan <= minSpan)
                return false

            if (!listener.onPinchBegin(center)) {
                return false
            }
            // The event that starts the pinch has already passed through the scale detector, so it
            // produces no onPinch call.
            pinching = true
        } else if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL) {
            listener.onPinchEnd()
            pinching = false
            return pinching
        }
        return pinching
    }
}
