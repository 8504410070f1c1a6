/*
 * Adapts the callbacks of the long-press, pinch, pan and tap detectors to the single listener on
 * MediaPlayerGestureDetector, passing most of them through unchanged. Each pan is first offered as
 * a swipe. If the listener accepts onSwipeBegin, the rest of that gesture goes to onSwipe and
 * onSwipeEnd instead of the pan callbacks, and swipeDirection carries that choice from begin
 * through to end.
 */
package com.peldavo.nplayer.sdk

import android.graphics.PointF
import android.view.MotionEvent
import com.peldavo.nplayer.sdk.gesture.LongPressGestureDetector
import com.peldavo.nplayer.sdk.gesture.PanGestureDetector
import com.peldavo.nplayer.sdk.gesture.PinchGestureDetector
import com.peldavo.nplayer.sdk.gesture.TapGestureDetector
import kotlin.math.abs

class GestureEventForwarder(private val detector: MediaPlayerGestureDetector):
    LongPressGestureDetector.OnLongPressGestureListener,
    PinchGestureDetector.OnPinchGestureListener,
    PanGestureDetector.OnPanGestureListener,
    TapGestureDetector.OnTapGestureListener {

    override fun onLongPress(event: MotionEvent) {
        detector.listener.onLongPress(event)
    }

    override fun onLongPressEnd(event: MotionEvent) {
        detector.listener.onLongPressEnd(event)
    }

    override fun onPinchBegin(pt: PointF): Boolean {
        return detector.listener.onPinchBegin(pt)
    }

    override fun onPinch(scale: Float, scaleX: Float, scaleY: Float) {
        detector.listener.onPinch(scale, scaleX, scaleY)
    }

    override fun onPinchEnd() {
        detector.listener.onPinchEnd()
    }

    /**
     * Non-null only between an accepted swipe begin and its end; while it is null, moves and ends
     * are routed as a plain pan.
     */
    private var swipeDirection: MediaPlayerGestureDetector.SwipeDirection? = null

    override fun onPanBegin(eventFirst: MotionEvent, eventPrev: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // Ties go to vertical: with velocityX 5 and velocityY -5 the absolute values are equal, so
        // Vertical is chosen.
        val direction = if (abs(velocityX) > abs(velocityY)) {
            MediaPlayerGestureDetector.SwipeDirection.Horizontal
        } else {
            MediaPlayerGestureDetector.SwipeDirection.Vertical
        }
        // The offset is measured from the first event to the previous event along the chosen axis
        // only: for Horizontal with x values 100 and 160 it is 60. If the swipe is declined, the
        // result of onPanBegin is returned instead.
        return if (detector.listener.onSwipeBegin(eventFirst, eventPrev, direction, if (direction == MediaPlayerGestureDetector.SwipeDirection.Horizontal) eventPrev.x - eventFirst.x else eventPrev.y - eventFirst.y)) {
            swipeDirection = direction
            true
        } else {
            detector.listener.onPanBegin(eventFirst, eventPrev, velocityX, velocityY)
        }
    }

    override fun onPan(eventFirst: MotionEvent, eventPrev: MotionEvent, velocityX: Float, velocityY: Float) {
        swipeDirection?.let { direction ->
            detector.listener.onSwipe(eventFirst, eventPrev, direction, if (direction == MediaPlayerGestureDetector.SwipeDirection.Horizontal) eventPrev.x - eventFirst.x else eventPrev.y - eventFirst.y)
        } ?: run {
            detector.listener.onPan(eventFirst, eventPrev, velocityX, velocityY)
        }
    }

    override fun onPanEnd(eventFirst: MotionEvent, eventPrev: MotionEvent) {
        swipeDirection?.let { direction ->
            detector.listener.onSwipeEnd(eventFirst, eventPrev, direction, if (direction == MediaPlayerGestureDetector.SwipeDirection.Horizontal) eventPrev.x - eventFirst.x else eventPrev.y - eventFirst.y)
            // Cleared at the end, so the next gesture is routed as a pan unless its own begin
            // accepts a swipe.
            swipeDirection = null
        } ?: run {
            detector.listener.onPanEnd(eventFirst, eventPrev)
        }
    }

    override fun onSingleTap(event: MotionEvent): Boolean {
        return detector.listener.onSingleTap(event)
    }

    override fun onDoubleTap(event: MotionEvent): Boolean {
        return detector.listener.onDoubleTap(event)
    }

}
