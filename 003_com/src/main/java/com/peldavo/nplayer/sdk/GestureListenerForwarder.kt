/*
 * Sits between the low-level long-press, pinch, pan and tap detectors and the listener held by a
 * MediaPlayerGestureDetector, passing most events straight through. Pans are the exception. At the
 * start of each pan, the listener is first offered a swipe along the dominant axis. If it accepts,
 * the whole gesture is reported as a swipe until it ends. swipeDirection carries that choice
 * across onPanBegin, onPan and onPanEnd, so these must arrive in that order for each gesture.
 */
package com.peldavo.nplayer.sdk

import android.graphics.PointF
import android.view.MotionEvent
import com.peldavo.nplayer.sdk.gesture.LongPressGestureDetector
import com.peldavo.nplayer.sdk.gesture.PanGestureDetector
import com.peldavo.nplayer.sdk.gesture.PinchGestureDetector
import com.peldavo.nplayer.sdk.gesture.TapGestureDetector
import kotlin.math.abs

internal class GestureListenerForwarder(
    private val gestureDetector: MediaPlayerGestureDetector,
) : LongPressGestureDetector.OnLongPressGestureListener,
    PinchGestureDetector.OnPinchGestureListener,
    PanGestureDetector.OnPanGestureListener,
    TapGestureDetector.OnTapGestureListener {

    /**
     * Null means the current pan, if any, is reported as a plain pan. It is set only in onPanBegin
     * and cleared only in onPanEnd.
     */
    private var swipeDirection: MediaPlayerGestureDetector.SwipeDirection? = null

    // LongPressGestureDetector.OnLongPressGestureListener

    override fun onLongPress(e: MotionEvent) {
        gestureDetector.listener.onLongPress(e)
    }

    override fun onLongPressEnd(e: MotionEvent) {
        gestureDetector.listener.onLongPressEnd(e)
    }

    // PinchGestureDetector.OnPinchGestureListener

    override fun onPinchBegin(pt: PointF): Boolean {
        return gestureDetector.listener.onPinchBegin(pt)
    }

    override fun onPinch(scaleFactor: Float, focusX: Float, focusY: Float) {
        gestureDetector.listener.onPinch(scaleFactor, focusX, focusY)
    }

    override fun onPinchEnd() {
        gestureDetector.listener.onPinchEnd()
    }

    // PanGestureDetector.OnPanGestureListener

    override fun onPanBegin(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // The axis with the larger absolute movement wins, and a tie goes to vertical. For
        // example, distanceX = -12 and distanceY = 5 give a horizontal swipe.
        val direction = if (abs(distanceX) > abs(distanceY)) {
            MediaPlayerGestureDetector.SwipeDirection.Horizontal
        } else {
            MediaPlayerGestureDetector.SwipeDirection.Vertical
        }

        // The offset is the total travel from the first event along that axis, not the step
        // distance: e1.x = 100 and e2.x = 130 give 30.
        val offset = if (direction == MediaPlayerGestureDetector.SwipeDirection.Horizontal) {
            e2.x - e1.x
        } else {
            e2.y - e1.y
        }

        // If onSwipeBegin returns false, swipeDirection stays null, so this pan and its later
        // moves go to the pan callbacks instead.
        if (gestureDetector.listener.onSwipeBegin(e1, e2, direction, offset)) {
            swipeDirection = direction
            return true
        }

        return gestureDetector.listener.onPanBegin(e1, e2, distanceX, distanceY)
    }

    override fun onPan(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) {
        val direction = swipeDirection
        if (direction != null) {
            // The axis stays as locked at the start of the pan, even if later movement leans the
            // other way.
            val offset = if (direction == MediaPlayerGestureDetector.SwipeDirection.Horizontal)
            {
                e2.x - e1.x
            } else {
                e2.y - e1.y
            }
            gestureDetector.listener.onSwipe(e1, e2, direction, offset)
        } else {
            gestureDetector.listener.onPan(e1, e2, distanceX, distanceY)
        }
    }

    override fun onPanEnd(e1: MotionEvent, e2: MotionEvent) {
        val direction = swipeDirection
        if (direction != null) {
            val offset = if (direction == MediaPlayerGestureDetector.SwipeDirection.Horizontal) {
                e2.x - e1.x
            } else {
                e2.y - e1.y
            }
            gestureDetector.listener.onSwipeEnd(e1, e2, direction, offset)
            // Cleared so that the next pan is classified afresh.
            swipeDirection = null
        } else {
            gestureDetector.listener.onPanEnd(e1, e2)
        }
    }

    // TapGestureDetector.OnTapGestureListener

    override fun onSingleTap(e: MotionEvent): Boolean {
        return gestureDetector.listener.onSingleTap(e)
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return gestureDetector.listener.onDoubleTap(e)
    }
}
