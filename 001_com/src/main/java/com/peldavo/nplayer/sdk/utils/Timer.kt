/*
 * Runs one repeating block on a java.util.Timer background thread. schedule cancels any earlier
 * job first, so each instance holds at most one task and one thread at a time.
 */
package com.peldavo.nplayer.sdk.utils

import android.util.Log
import java.util.TimerTask

class Timer {
    private var task: TimerTask? = null
    private var timer: java.util.Timer? = null

    fun schedule(delayMs: Long, periodMs: Long, block: () -> Unit) {
        cancel()

        this.task = object: TimerTask() {
            override fun run() {
                block()
            }
        }

        val timer = java.util.Timer()
        this.timer = timer
        timer.schedule(this.task, delayMs, periodMs)

        Log.d("Timer", "scheduled")
    }

    fun cancel() {
        // Nothing is scheduled, so there is nothing to stop.
        this.task ?: return

        this@Timer.task?.cancel()
        this@Timer.task = null
        this@Timer.timer?.cancel()
        this@Timer.timer = null

        Log.d("Timer", "cancelled")
    }
}
