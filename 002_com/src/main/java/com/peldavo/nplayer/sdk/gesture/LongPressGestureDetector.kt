/*
 * Passes touch events to the platform GestureDetector and forwards only long presses to the
 * listener; cancel aborts a press that is still being timed.
 */
package com.peldavo.nplayer.sdk.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

class LongPressGestureDetector(
    context: Context,
    private val listener: OnLongPressGestureListener
) : BaseGestureDetector {
    interface OnLongPressGestureListener {
        fun onLongPress(e: MotionEvent)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            listener.onLongPress(e)
        }
    })

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(e)
    }

    /**
     * Sends a synthetic ACTION_CANCEL so the detector drops any pending long press, then recycles
     * the pooled event.
     */
    fun cancel() {
        val cancelEvent = MotionEvent.obtain(
            0,
            0,
            MotionEvent.ACTION_CANCEL,
            0f,
            0f,
            0
        )
        gestureDetector.onTouchEvent(cancelEvent)
        cancelEvent.recycle()
    }
}
