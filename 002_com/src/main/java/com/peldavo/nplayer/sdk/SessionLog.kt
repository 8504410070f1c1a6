package com.peldavo.nplayer.sdk

import app.drm.FfiSessionLog
import app.drm.PausedState
import app.drm.PlayingState
import app.drm.SeekingState
import app.drm.StoppedState
import java.time.Duration
import java.time.Instant

/**
 * Being sealed keeps the when in toFfiLog exhaustive, so each new subtype needs its own branch
 * there.
 */
sealed interface SessionLog {
    val type: String
    val timestamp: Instant

    class Playing(internal val position: Duration, internal val rate: Float) : SessionLog {
        override val type: String
            get() = "Playing"
        /**
         * The timestamp is captured when the log object is created, not when it is converted.
         */
        override val timestamp: Instant = Instant.now()
    }

    class Paused(internal val position: Duration) : SessionLog {
        override val type: String
            get() = "Paused"
        override val timestamp: Instant = Instant.now()
    }

    class Stopped(internal val position: Duration) : SessionLog {
        override val type: String
            get() = "Stopped"
        override val timestamp: Instant = Instant.now()
    }

    class Seeking(internal val position: Duration, internal val targetPosition: Duration) : SessionLog {
        override val type: String
            get() = "Seeking"

        override val timestamp: Instant = Instant.now()
    }

    /**
     * Argument order differs: Playing and Seeking take the timestamp first, while Paused and
     * Stopped take the position first.
     */
    fun toFfiLog(): FfiSessionLog {
        return when (this) {
            is Playing -> PlayingState(timestamp, position, rate)
            is Paused -> PausedState(position, timestamp)
            is Stopped -> StoppedState(position, timestamp)
            is Seeking -> SeekingState(timestamp, position, targetPosition)
        }
    }
}
