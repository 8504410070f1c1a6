/*
 * Runs a block repeatedly and keeps only one schedule active per instance.
 */
package com.peldavo.nplayer.sdk.utils

import android.util.Log
import java.util.TimerTask

class Timer {
    fun schedule(delayMs: Long, periodMs: Long, block: () -> Unit) {
        // Cancelling first stops the previous task before the new one starts.
        cancel()
        val task = object : TimerTask() {
            override fun run() {
                block()
            }
        }
        timerTask = task
        // Each call starts a new java.util.Timer, so the block runs on that timer's background
        // thread.
        val newTimer = java.util.Timer()
        timer = newTimer
        newTimer.schedule(task, delayMs, periodMs)

        Log.d("Timer", "scheduled")
    }

    fun cancel() {
        if (timerTask == null)
            return

        timerTask!!.cancel()
        timerTask = null
        timer?.cancel()
        timer = null

        Log.d("Timer", "cancelled")
    }

    private var timerTask: TimerTask? = null

    private var timer: java.util.Timer? = null
}
