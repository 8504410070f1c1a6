/*
 * Defines a closed set of listener wrappers, one per player event, each holding a callback whose
 * parameters match that event's payload. Because the class is sealed, a `when` over an
 * EventHandler can be exhaustive, so adding a subclass makes every such exhaustive `when` handle
 * it. As data classes, two wrappers are equal only when their listener values are equal, which for
 * lambdas means the same instance.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import java.time.Duration

sealed class EventHandler {
    data class Play(val listener: () -> Unit): EventHandler()
    /**
     * Times arrive as java.time.Duration rather than raw numbers, so a listener calls toMillis()
     * when it needs milliseconds.
     */
    data class TimeUpdate(val listener: (timeMs: Duration) -> Unit): EventHandler()
    data class DurationChange(val listener: (duration: Duration) -> Unit): EventHandler()
    data class RateChange(val listener: (rate: Float) -> Unit): EventHandler()
    data class Pause(val listener: () -> Unit): EventHandler()
    data class Seeked(val listener: () -> Unit): EventHandler()
    data class Ended(val listener: () -> Unit): EventHandler()
    /**
     * Any use of Emptied raises a deprecation warning that points to Unload.
     */
    @Deprecated("Use Unload instead")
    data class Emptied(val listener: () -> Unit): EventHandler()
    data class LoadedMetadata(val listener: () -> Unit): EventHandler()
    data class Suspend(val listener: () -> Unit): EventHandler()
    data class Error(val listener: (any: PlaybackException) -> Unit): EventHandler()
    data class RepeatModeChange(val listener: (repeatMode: Int) -> Unit): EventHandler()
    /**
     * The media item is nullable, so listeners must handle being called without one.
     */
    data class Unload(val listener: (mediaItem: MediaItem?) -> Unit): EventHandler()
    data class Playing(val listener: () -> Unit): EventHandler()
    data class Waiting(val listener: () -> Unit): EventHandler()
    data class Seeking(val listener: () -> Unit): EventHandler()

    data class Progress(val listener: () -> Unit): EventHandler()
    data class LoadedData(val listener: () -> Unit): EventHandler()
    data class LoadStart(val listener: () -> Unit): EventHandler()
    /**
     * The repeat range is nullable, so listeners must accept a call with no range.
     */
    data class RepeatRangeChange(val listener: (repeatRange: MediaPlayer.RepeatRange?) -> Unit): EventHandler()
    /**
     * reason is one of Media3's Player.MEDIA_ITEM_TRANSITION_REASON_* constants.
     */
    data class MediaItemTransition(
        val listener: (
            mediaItem: MediaItem?,
            reason: Int
        ) -> Unit
    ): EventHandler()

    data class PlaybackStateChange(val listener: (playbackState: Int) -> Unit): EventHandler()
    data class PlaybackFinish(val listener: (
        mediaItem: MediaItem,
        currentMs: Duration,
        durationMs: Duration?,
        playbackFinishReason: PlaybackFinishReason
    ) -> Unit): EventHandler()

    data class VolumeChange(val listener: (volume: Float, mute: Boolean) -> Unit): EventHandler()

    data class ScreenBrightnessChange(val listener: (screenBrightness: Float) -> Unit): EventHandler()

    data class PositionDiscontinuity(val listener: (
        player: MediaPlayer,
        oldPositionMS: Duration,
        newPositionMS: Duration
    ) -> Unit): EventHandler()

    data class VideoSizeChange(val listener: (videoSize: VideoSize) -> Unit): EventHandler()

    /**
     * ScrubStart, ScrubMove and ScrubStop each pass their listener a single Duration position.
     */
    data class ScrubStart(val listener: (timeMs: Duration) -> Unit): EventHandler()

    data class ScrubMove(val listener: (timeMs: Duration) -> Unit): EventHandler()

    data class ScrubStop(val listener: (timeMs: Duration) -> Unit): EventHandler()
}
