/*
 * Seeking playback state holding a timestamp, current position and targetPosition.
 */
package app.model

import java.time.Duration
import java.time.Instant

data class Seeking(
    val timestamp: Instant,
    val position: Duration,
    val targetPosition: Duration
): PlaybackState()
