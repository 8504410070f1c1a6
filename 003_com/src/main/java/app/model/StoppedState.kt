/*
 * Stopped playback state holding a timestamp and the position reached.
 */
package app.model

import java.time.Duration
import java.time.Instant

data class Stopped(
    val timestamp: Instant,
    val position: Duration
): PlaybackState()
