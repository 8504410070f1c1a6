/*
 * Records player state changes as timestamped log entries and converts each entry into the
 * matching native event kind. Every entry calls Instant.now() when it is constructed, so its
 * timestamp marks when the entry was created rather than the playback position at which the change
 * happened.
 */
package com.peldavo.nplayer.sdk

import app.support.EventKind
import app.support.TimedRangeEvent
import app.support.TimedStartEvent
import app.support.TimedStopEvent
import app.support.TimedValueEvent
import java.time.Duration
import java.time.Instant

sealed interface SessionLog {
    val type: String
    val timestamp: Instant
    class Playing(internal val position: Duration, internal val rate: Float): SessionLog {
        override val timestamp = Instant.now()

        override val type: String
            get() = "Playing"
    }
    class Paused(internal val position: Duration): SessionLog {
        override val timestamp = Instant.now()

        override val type: String
            get() = "Paused"
    }
    class Stopped(internal val position: Duration): SessionLog {
        override val timestamp = Instant.now()

        override val type: String
            get() = "Stopped"
    }
    class Seeking(internal val position: Duration, internal val targetPosition: Duration): SessionLog {
        override val timestamp = Instant.now()

        override val type: String
            get() = "Seeking"
    }

    /**
     * The interface is sealed, so this when is exhaustive without an else. Paused becomes a start
     * event and Stopped becomes a stop event. Playing keeps its rate as the event value, for
     * example 1.5 for faster playback, and Seeking spans from position to targetPosition.
     */
    fun toFfiLog(): EventKind {
        return when(this) {
            is Playing -> {
                TimedValueEvent(occurredTime = timestamp, position = position, value = rate)
            }
            is Paused -> {
                TimedStartEvent(position = position, occurredTime = timestamp)
            }
            is Seeking -> {
                TimedRangeEvent(occurredTime = timestamp, fromPosition = position, toPosition = targetPosition)
            }
            is Stopped -> {
                TimedStopEvent(position = position, occurredTime = timestamp)
            }
        }
    }
}
