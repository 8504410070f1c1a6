package com.peldavo.nplayer.sdk.gesture

import android.view.MotionEvent

/**
 * Base interface for gesture detectors that are fed with touch events
 */
internal interface BaseGestureDetector {
    /**
     * Receives each touch event once; the result reports whether it was consumed.
     */
    fun onTouchEvent(e: MotionEvent): Boolean
}
