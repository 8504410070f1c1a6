package app.drm

import java.time.Duration
import java.time.Instant

data class PausedState(
    val position: Duration,
    val timestamp: Instant
):PlaybackState(){
    // String and hash list the timestamp before the position
    override fun toString(): String = "Paused(timestamp=$timestamp, position=$position)"

    /**
     * Same two fields as generated equals, so equal states hash alike.
     */
    override fun hashCode(): Int = timestamp.hashCode() * 31 + position.hashCode()
}
