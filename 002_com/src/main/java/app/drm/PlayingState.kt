/*
 * PlaybackState subclass holding a timestamp, position and rate; data class equality compares all
 * three fields, and toString prints them under the label Playing.
 */
package app.drm

import java.time.Duration
import java.time.Instant

data class PlayingState(
    val timestamp: Instant,
    val position: Duration,
    val rate: Double
):PlaybackState(){
    override fun toString(): String = "Playing(timestamp=$timestamp, position=$position, rate=$rate)"
}
