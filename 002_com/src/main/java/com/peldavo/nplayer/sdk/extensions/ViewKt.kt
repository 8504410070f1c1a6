/*
 * View helpers: a repeating long-press touch handler, conversion of points between a view's own,
 * window and another view's coordinates, and detaching a view from its parent.
 */
package com.peldavo.nplayer.sdk.extensions

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.jvm.internal.Ref

fun View.setOnLongPressListener(listener: OnLongPressListener?) {
    if (listener != null) {
        val isLongPressActionExecuted = Ref.BooleanRef()
        val longPressAction = Ref.ObjectRef<Runnable>()
        // One touch listener keeps its state in refs shared across events, and it replaces any
        // touch listener set earlier.
        setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isLongPressActionExecuted.element = false
                    // Fires the listener after the initial delay, then repeats while the touch is held
                    longPressAction.element = object : Runnable {
                        override fun run() {
                            isLongPressActionExecuted.element = true

                            listener.onLongPress(v)

                            handler.postDelayed(this, 100)
                        }
                    }

                    // The first call comes after 500 ms, then one every 100 ms until the touch
                    // ends.
                    v.handler.postDelayed(longPressAction.element!!, 500L)
                    // Returning false on down leaves the event to the view's own handling.
                    false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    removeCallbacks(longPressAction.element)
                    // The up event is consumed only when the listener fired, so a held press does
                    // not also reach the view's own click handling.
                    isLongPressActionExecuted.element
                }
                else -> false
            }
        }
    } else {
        setOnTouchListener(null)
    }
}

fun View.convertPointFromWindow(point: PointF): PointF {
    val location = IntArray(2)
    getLocationInWindow(location)
    // Subtracts the view's window origin: a view at (40, 100) turns window point (50, 120) into
    // (10, 20).
    return PointF(point.x - location[0], point.y - location[1])
}

fun View.convertPointToWindow(point: PointF): PointF {
    val location = IntArray(2)
    getLocationInWindow(location)
    return PointF(point.x + location[0], point.y + location[1])
}

fun View.convertPointToView(view: View, point: PointF): PointF {
    // The conversion passes through window coordinates, so both views must share a window.
    return view.convertPointFromWindow(convertPointToWindow(point))
}

fun View.convertPointFromView(view: View, point: PointF): PointF {
    return convertPointFromWindow(view.convertPointToWindow(point))
}

fun View.removeFromParent() {
    // Does nothing when there is no parent or the parent is not a ViewGroup.
    val parent = this.parent as? ViewGroup
    parent?.removeView(this)
}
