/*
 * Playing playback state holding a timestamp, position and rate.
 */
package app.model

import java.time.Duration
import java.time.Instant

data class Playing(
    val timestamp: Instant,
    val position: Duration,
    val rate: Double
): PlaybackState()
