/*
 * Repeats a callback on a Handler each period until stopTimer gets the returned Runnable.
 */
package com.peldavo.nplayer.sdk.extensions

import android.os.Handler

import java.time.Duration

fun Handler.scheduleTimer(period: Duration, callback: () -> Unit) =
    object : Runnable {
        override fun run() {
            callback()
            // Reposts after the callback, so each delay starts when the previous run ends.
            this@scheduleTimer.postDelayed(this, period.toMillis())
        }
    }.also {
        this.postDelayed(it, period.toMillis())
    }

fun Handler.stopTimer(task: Runnable) {
    this.removeCallbacks(task)
}
