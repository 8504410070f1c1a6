/*
 * Routes a media player's touch events to pinch, pan, tap and long-press detectors, trying them in
 * that order. A pinch or pan detector that accepts an event becomes the only receiver of later
 * events until it returns false. All four detectors share one forwarder built around this object,
 * which is how they reach the Listener.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import com.peldavo.nplayer.sdk.gesture.BaseGestureDetector
import com.peldavo.nplayer.sdk.gesture.LongPressGestureDetector
import com.peldavo.nplayer.sdk.gesture.PanGestureDetector
import com.peldavo.nplayer.sdk.gesture.PinchGestureDetector
import com.peldavo.nplayer.sdk.gesture.TapGestureDetector

internal class MediaPlayerGestureDetector(context: Context,
                                          val listener: Listener) {

    private val componentListener = GestureListenerForwarder(this)

    private val longPressDetector = LongPressGestureDetector(context, componentListener)
    private val tapDetector = TapGestureDetector(context, componentListener)
    private val panDetector = PanGestureDetector(context, componentListener)
    private val pinchDetector = PinchGestureDetector(context, componentListener)

    /**
     * Set only by pinch or pan. Cleared the first time it returns false, so the next event goes
     * back through the full order.
     */
    private var activeDetector: BaseGestureDetector? = null

    // Interface

    interface Listener {
        fun onSingleTap(e: MotionEvent): Boolean
        fun onDoubleTap(e: MotionEvent): Boolean

        fun onLongPress(e: MotionEvent)
        fun onLongPressEnd(e: MotionEvent)

        fun onSwipeBegin(e1: MotionEvent, e2: MotionEvent, dir: SwipeDirection, d: Float): Boolean
        fun onSwipe(e1: MotionEvent, e2: MotionEvent, dir: SwipeDirection, d: Float)
        fun onSwipeEnd(e1: MotionEvent, e2: MotionEvent, dir: SwipeDirection, d: Float)

        fun onPanBegin(p1: MotionEvent, p2: MotionEvent, dx: Float, dy: Float): Boolean
        fun onPan(p1: MotionEvent, p2: MotionEvent, dx: Float, dy: Float)
        fun onPanEnd(p1: MotionEvent, p2: MotionEvent)

        fun onPinchBegin(scaledFocusPoint: PointF): Boolean
        fun onPinch(scale: Float, scaledFocusX: Float, scaledFocusY: Float)
        fun onPinchEnd()
    }

    enum class SwipeDirection { Horizontal, Vertical }

    // API

    fun onTouchEvent(e: MotionEvent?): Boolean {
        // A null event changes no state and reaches no detector.
        if (e == null) {
            return false
        }

        // A local copy lets the mutable property be smart-cast.
        val activeDetector = this.activeDetector
        if (activeDetector != null) {
            if (activeDetector.onTouchEvent(e)) {
                return true
            }
            // The event that ended the gesture is not offered to any other detector.
            this.activeDetector = null
            return false
        }

        if (pinchDetector.onTouchEvent(e)) {
            // A pending long press is cancelled whenever pinch or pan takes over the stream.
            longPressDetector.cancel()
            this.activeDetector = pinchDetector
            return true
        }

        if (panDetector.onTouchEvent(e)) {
            longPressDetector.cancel()
            this.activeDetector = panDetector
            return true
        }

        // Tap and long press never become active. Every event not claimed above is offered to them
        // again, tap first.
        if (tapDetector.onTouchEvent(e)) {
            return true
        }

        if (longPressDetector.onTouchEvent(e)) {
            return true
        }

        return false
    }
}
