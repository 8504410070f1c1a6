package com.peldavo.nplayer.sdk.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Detect a long press and report when the finger is lifted after it.
 */
internal class LongPressGestureDetector(context: Context, val listener: OnLongPressGestureListener) : BaseGestureDetector {
    interface OnLongPressGestureListener {
        fun onLongPress(e: MotionEvent)
        fun onLongPressEnd(e: MotionEvent)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            longPressed = true
            listener.onLongPress(e)
        }
    })
    /**
     * Set when the inner detector reports a long press and cleared on the next ACTION_UP or cancel, so
     * onLongPressEnd fires once per press.
     */
    private var longPressed = false

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (longPressed && e.action == MotionEvent.ACTION_UP) {
            longPressed = false
            listener.onLongPressEnd(e)
        }
        if (e.action == MotionEvent.ACTION_CANCEL) longPressed = false

        return gestureDetector.onTouchEvent(e)
    }

    fun cancel() {
        longPressed = false
        // A synthetic ACTION_CANCEL makes the inner detector drop any pending long press.
        val cancelEvent = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0F, 0F, 0)
        gestureDetector.onTouchEvent(cancelEvent)
        cancelEvent.recycle()
    }
}
