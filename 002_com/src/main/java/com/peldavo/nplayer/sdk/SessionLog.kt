/*
 * Models playback session events (playing, paused, stopped and seeking) and converts them to the
 * agent library's playback state records. Each event carries a media position as a Duration and a
 * timestamp, which is the wall-clock Instant at which the event object was built. Constructor
 * parameters named timestamp hold positions, not the Instant. toFfiLog is the only conversion, and
 * its when covers every subtype of the sealed interface.
 */
package com.peldavo.nplayer.sdk

import app.model.PlaybackState as FfiSessionLog
import app.model.Paused as PausedState
import app.model.Playing as PlayingState
import app.model.Seeking as SeekingState
import app.model.Stopped as StoppedState
import java.time.Duration
import java.time.Instant

sealed interface SessionLog {
    val type: String
    val timestamp: Instant

    /**
     * The timestamp parameter is stored as position; the overriding timestamp property comes from
     * Instant.now() at construction.
     */
    class Playing(timestamp: Duration, playbackRate: Float) : SessionLog {
        internal val position = timestamp
        /**
         * Kept as a Float here and widened to Double in toFfiLog.
         */
        internal val rate = playbackRate
        override val type: String
            get() = "Playing"
        override val timestamp: Instant = Instant.now()
    }

    class Paused(timestamp: Duration) : SessionLog {
        internal val position = timestamp
        override val type: String
            get() = "Paused"
        override val timestamp: Instant = Instant.now()
    }

    class Stopped(internal val position: Duration) : SessionLog {
        override val type: String
            get() = "Stopped"
        override val timestamp: Instant = Instant.now()
    }

    /**
     * position holds the point before the seek and targetPosition its destination.
     */
    class Seeking(oldTimestamp: Duration, newTimestamp: Duration) : SessionLog {
        internal val position = oldTimestamp
        internal val targetPosition = newTimestamp
        override val type: String
            get() = "Seeking"

        override val timestamp: Instant = Instant.now()
    }

    /**
     * Every agent log record takes the timestamp first, then the position.
     */
    fun toFfiLog(): FfiSessionLog {
        return when (this) {
            is Playing -> PlayingState(timestamp, position, rate.toDouble())
            is Paused -> PausedState(timestamp, position)
            is Stopped -> StoppedState(timestamp, position)
            is Seeking -> SeekingState(timestamp, position, targetPosition)
        }
    }
}
