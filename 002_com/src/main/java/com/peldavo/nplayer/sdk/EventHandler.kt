package com.peldavo.nplayer.sdk

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import java.time.Duration

/**
 * Each subclass wraps exactly one listener, so a handler is identified by its type plus its
 * lambda. Because these are data classes, two handlers are equal only when their listeners are
 * equal, which for lambdas usually means the same instance, so removal needs the original object.
 * The class is sealed, so every subtype lives in this file and a `when` over them can be
 * exhaustive without an else branch. Listeners taking a nullable Duration, MediaItem or VideoSize
 * must handle null.
 */
sealed class EventHandler {
    /** Triggered when media item in the playlist transition to another */
    data class MediaItemTransition(val listener: (mediaItem: MediaItem, transitionReason: Int) -> Unit): EventHandler()
    /** Triggered when a playback has been finished */
    data class PlaybackFinish(val listener: (mediaItem: MediaItem, startTime: Duration?, endTime: Duration?, reason: PlaybackFinishReason) -> Unit) : EventHandler()
    /** Triggered when a playback ends */
    data class Ended(val listener: () -> Unit): EventHandler()
    /** Triggered when playback is requested */
    data class Play(val listener: () -> Unit): EventHandler()
    /** Triggered when a playback starts */
    data class Playing(val listener: () -> Unit): EventHandler()
    /** Triggered when a playback pauses */
    data class Pause(val listener: () -> Unit): EventHandler()
    /** Triggered when an update in playback time occurs */
    data class TimeUpdate(val listener: (time: Duration?) -> Unit): EventHandler()
    /** Triggered while buffering progresses */
    data class Progress(val listener: () -> Unit): EventHandler()
    /** Triggered when the media is waiting */
    data class Waiting(val listener: () -> Unit): EventHandler()
    /** Triggered when seeking is done */
    data class Seeked(val listener: () -> Unit): EventHandler()
    /** Triggered when seeking occurs but not complete */
    data class Seeking(val listener: () -> Unit): EventHandler()
    /** Triggered when an error occurs */
    data class Error(val listener: (e: PlaybackException) -> Unit): EventHandler()
    /**
     * The deprecation level is the default warning, so existing callers still compile. Unload
     * gives the listener the nullable MediaItem, while this handler passes no arguments. Deleting
     * this subtype would break any `when` branch that names it.
     */
    @Deprecated(message = "Use Unload instead")
    data class Emptied(val listener: () -> Unit): EventHandler()
    /** Triggered when an action to load data occurs */
    data class LoadStart(val listener: () -> Unit): EventHandler()
    /** Triggered when data has been loaded */
    data class LoadedData(val listener: () -> Unit): EventHandler()
    /** Triggered when metadata has been loaded */
    data class LoadedMetadata(val listener: () -> Unit): EventHandler()
    /** Triggered when media is being unloaded */
    data class Unload(val listener: (mediaItem: MediaItem?) -> Unit): EventHandler()
    /** Triggered when the loading of data has been suspended */
    data class Suspend(val listener: () -> Unit): EventHandler()
    /** Triggered when the volume is changed or muted */
    data class VolumeChange(val listener: (volume: Float, muted: Boolean) -> Unit): EventHandler()
    /** Triggered when the playback rate changes */
    data class RateChange(val listener: (rate: Float) -> Unit): EventHandler()
    /** Triggered when a repeat mode option is changed */
    data class RepeatModeChange(val listener: (repeatMode: Int) -> Unit): EventHandler()
    /** Triggered when a repeat range is configured or cleared */
    data class RepeatRangeChange(val listener: (repeatRange: MediaPlayer.RepeatRange?) -> Unit): EventHandler()
    /** Triggered when duration is loaded or changed */
    data class DurationChange(val listener: (duration: Duration?) -> Unit): EventHandler()
    /** Triggered when the playback state changes */
    data class PlaybackStateChange(val listener: (playbackState: Int) -> Unit): EventHandler()
    /** Triggered when position discontinuity occurs */
    data class PositionDiscontinuity(val listener: (player: MediaPlayer, currentPosition: Duration, previousPosition: Duration) -> Unit): EventHandler()
    /** Triggered when video width and height changes */
    data class VideoSizeChange(val listener: (videoSize: VideoSize?) -> Unit): EventHandler()

    /** Triggered when the resize mode changes */
    @OptIn(UnstableApi::class)
    data class ResizeModeChange(val listener: (resizeMode: Int) -> Unit): EventHandler()
}
