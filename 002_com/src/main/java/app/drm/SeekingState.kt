/*
 * PlaybackState subclass holding a timestamp, the current position and the target position; data
 * class equality compares all three fields, and toString prints them under the label Seeking.
 */
package app.drm

import java.time.Duration
import java.time.Instant

data class SeekingState(
    val timestamp: Instant,
    val position: Duration,
    val targetPosition: Duration
):PlaybackState(){
    override fun toString(): String =
        "Seeking(timestamp=$timestamp, position=$position, targetPosition=$targetPosition)"
}
