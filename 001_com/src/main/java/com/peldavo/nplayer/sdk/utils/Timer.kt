package com.peldavo.nplayer.sdk.utils

import android.util.Log
import java.util.TimerTask

class Timer {
    private var task: TimerTask? = null

    fun schedule(delayMs: Long, periodMs: Long, block: () -> Unit) {
        // Cancelling first keeps at most one task per instance scheduled.
        cancel()

        this.task = object: TimerTask() {
            override fun run() {
                block()
            }
        }

        // Each call starts a new java.util.Timer, so block runs on its background thread.
        java.util.Timer().schedule(this.task, delayMs, periodMs)

        Log.d("Timer", "scheduled")
    }

    fun cancel() {
        this.task ?: return

        this@Timer.task?.cancel()
        this@Timer.task = null

        Log.d("Timer", "cancelled")
    }
}
