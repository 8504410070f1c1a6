package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import java.time.Duration

/**
 * A listener for the media player events
 */
interface EventListener {
    /**
     * This event fires when the player's media loading is abandoned.
     */
    @Deprecated("Use onUnload instead")
    fun onEmptied() {}

    /**
     * This event fires when the player begins looking for media data.
     */
    fun onLoadStart() {}

    /**
     * This event fires when the player has just determined the duration and dimensions of the
     * media resource and the text tracks are ready.
     */
    fun onLoadedMetadata() {}

    /**
     * This event is fired when the player can render the media data at the current playback
     * position for the first time.
     */
    fun onLoadedData() {}

    /**
     * This event is fired when playback has begun. See also [onPlay]
     */
    fun onPlaying() {}

    /**
     * This event fires when the playback speed changes.
     *
     * @param playbackRate The current playback rate.
     */
    fun onRateChange(playbackRate: Float) {}

    /**
     * This event fires when seeking is done.
     */
    fun onSeeked() {}

    /**
     * This event fires when seeking has begun.
     */
    fun onSeeking() {}

    /**
     * This event fires when the player is trying to retrieve media data, but data is
     * unexpectedly not forthcoming.
     */
    fun onWaiting() {}

    /**
     * This event fires when data loading has been suspended.
     */
    fun onSuspend() {}

    /**
     * This event fires periodically as the player loads a resource.
     */
    fun onProgress() {}

    /**
     * This event fires periodically during playback.
     *
     * @param position The current player position.
     */
    fun onTimeUpdate(position: Duration) {}

    /**
     * This event fires when the player's media is unloaded from the player.
     *
     * @param mediaItem The previous unloaded player media item
     */
    fun onUnload(mediaItem: MediaItem) {}

    /**
     * This event fires when playback is ready to continue after having been paused or delayed as
     * a result of buffering. See also [onPlaying].
     */
    fun onPlay() {}

    /**
     * This event fires when the duration of the media resource has changed.
     *
     * @param duration New media duration.
     */
    fun onDurationChange(duration: Duration) {}

    /**
     * This event fires when the volume of the player is changed
     *
     * @param volume The new volume level
     * @param muted True when the player is muted, false otherwise.
     */
    fun onVolumeChange(volume: Float, muted: Boolean) {}

    /**
     * This event is fired when playback of a media resource has ended.
     */
    fun onEnded() {}

    /**
     * This event is fired when a serious error occurred
     *
     * @param error The serious error
     */
    fun onError(error: PlaybackException) {}

    /**
     * This event is fired when playback is paused.
     */
    fun onPause() {}

    /**
     * This event fires when the player's repeat range changes.
     *
     * @param repeatRange New media repeat range.
     */
    fun onRepeatRangeChange(repeatRange: MediaPlayer.RepeatRange?) {}

    /**
     * This event fires when the player's screen brightness changes.
     *
     * @param brightness New screen brightness.
     */
    fun onScreenBrightnessChange(brightness: Float) {}

    /**
     * The event occurring when the playback position jumps.
     *
     * @param player The player for which the position discontinuity occurred.
     *
     * @param oldPosition The position before the discontinuity.
     *
     * @param newPosition The position after the discontinuity.
     */
    fun onPositionDiscontinuity(
        player: MediaPlayer,
        oldPosition: Duration,
        newPosition: Duration
    ) {
    }

    /**
     * The event occurring when the media player has finished playback.
     *
     * @param mediaItem The current [MediaItem] at the time of the playback finish
     * @param position The playback position at the time of the playback finish.
     * @param duration The media duration, or null if it is not known.
     * @param reason Why did the playback finished. See [PlaybackFinishReason]
     */
    fun onPlaybackFinish(
        mediaItem: MediaItem,
        position: Duration,
        duration: Duration?,
        reason: PlaybackFinishReason
    ) {
    }

    /**
     * This event will be triggered when user start drag the scrubber of the player. The [position]
     * parameter represent the position of the scrubber.
     */
    fun onScrubStart(position: Duration) {}

    /**
     * This event will be triggered when user moves the scrubber of the player. The [position]
     * parameter represent the position of the scrubber.
     */
    fun onScrubMove(position: Duration) {}

    /**
     * This event will be triggered when user stops moving the scrubber of the player. The [position]
     * parameter represent the position of the scrubber.
     */
    fun onScrubStop(position: Duration) {}
}
