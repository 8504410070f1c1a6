/*
 * Forwards confirmed single taps and double taps from the platform GestureDetector to the listener
 * and returns the listener's answers to the detector.
 */
package com.peldavo.nplayer.sdk.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

class TapGestureDetector(context: Context, private val listener: OnTapGestureListener) : BaseGestureDetector {
    interface OnTapGestureListener {
        fun onSingleTap(e: MotionEvent): Boolean
        fun onDoubleTap(e: MotionEvent): Boolean
    }

    private val gestureDetector = GestureDetector(context,
        object : GestureDetector.SimpleOnGestureListener() {
            // This fires only once the double-tap timeout passes without a second tap, so a double
            // tap never also reports a single tap.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                return listener.onSingleTap(e)
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                return listener.onDoubleTap(e)
            }
        })

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(e)
    }
}
