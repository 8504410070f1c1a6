package com.peldavo.nplayer.sdk.extensions

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.jvm.internal.Ref

/**
 * Replaces any existing touch listener, and null removes it. After a 500 ms hold the listener
 * fires, then repeats every 100 ms until release or cancel.
 */
fun View.setOnLongPressListener(listener: OnLongPressListener?) {
    if (listener != null) {
        val longPressed = Ref.BooleanRef()
        val pendingRunnable = Ref.ObjectRef<Runnable>()
        setOnTouchListener { view, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Cleared on each down so a short tap after an earlier long press is not
                    // consumed.
                    longPressed.element = false
                    pendingRunnable.element = object : Runnable {
                        override fun run() {
                            longPressed.element = true
                            listener.onLongPress(view!!)
                            // Re-posts itself, so the callback keeps firing while the finger stays
                            // down.
                            this@setOnLongPressListener.handler.postDelayed(this, 100L)
                        }
                    }
                    view.handler.postDelayed(pendingRunnable.element!!, 500L)
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Removes whichever run is pending, the first one or a repeat.
                    this@setOnLongPressListener.removeCallbacks(pendingRunnable.element)
                    // Consuming the release only after a long press keeps the view's own touch
                    // handling from also seeing it.
                    return@setOnTouchListener longPressed.element
                }
            }
            return@setOnTouchListener false
        }
    } else {
        setOnTouchListener(null)
    }
}

/**
 * Convert a point relative to the entire window into a point relative to this view's top-left corner.
 */
fun View.convertPointFromWindow(point: PointF): PointF {
    // Example: a view at (100, 200) in the window maps window point (150, 250) to (50, 50).
    val location = intArrayOf(0, 0)
    getLocationInWindow(location)
    return PointF(point.x - location[0], point.y - location[1])
}

/**
 * Convert a point relative to this view's top-left corner into a point relative to the entire window.
 */
fun View.convertPointToWindow(point: PointF): PointF {
    val location = intArrayOf(0, 0)
    getLocationInWindow(location)
    return PointF(point.x + location[0], point.y + location[1])
}

/**
 * Convert a point from this view's coordinate system into a view-relative coordinates of another view
 */
fun View.convertPointToView(view: View, point: PointF): PointF {
    // Routed through window coordinates, so the result is meaningful only if both views share a
    // window.
    val windowPoint = this.convertPointToWindow(point)
    return view.convertPointFromWindow(windowPoint)
}

/**
 * Convert a point from another view's into this view's coordinate system
 */
fun View.convertPointFromView(view: View, point: PointF): PointF {
    val windowPoint = view.convertPointToWindow(point)
    return this.convertPointFromWindow(windowPoint)
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
