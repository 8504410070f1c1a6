/*
 * Paused playback state holding a timestamp and the position reached.
 */
package app.model

import java.time.Duration
import java.time.Instant

data class Paused(
    val timestamp: Instant,
    val position: Duration
): PlaybackState()
