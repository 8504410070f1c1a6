/*
 * Declares the player event callbacks, each with an empty default body, so an implementer
 * overrides only the events it needs. Positions and durations arrive as java.time.Duration values.
 * Several callbacks also pass the media item, the player or a finish reason.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import java.time.Duration

/**
 * Listener for getting player events.
 */
interface EventListener {
    fun onDurationChange(duration: Duration) {

    }

    fun onTimeUpdate(position: Duration) {

    }

    fun onEnded() {

    }

    /**
     * Deprecated in favour of onUnload, which also receives the media item being unloaded. The
     * empty default body still lets existing overrides compile.
     */
    @Deprecated("Use onUnload instead")
    fun onEmptied() {

    }

    fun onPlay() {

    }

    fun onPause() {

    }

    fun onRateChange(playbackRate: Float) {

    }

    fun onVolumeChange(volume: Float, muted: Boolean) {

    }

    fun onError(error: PlaybackException) {

    }

    fun onProgress() {

    }

    fun onWaiting() {

    }

    fun onLoadStart() {

    }

    fun onLoadedData() {

    }

    fun onLoadedMetadata() {

    }

    fun onSuspend() {

    }

    fun onPlaying() {

    }

    /**
     * The range is nullable, so an override must accept null as well as a range.
     */
    fun onRepeatRangeChange(repeatRange: MediaPlayer.RepeatRange?) {

    }

    /**
     * The duration is nullable, so a finish can be reported without a known duration. The position
     * is always given.
     */
    fun onPlaybackFinish(mediaItem: MediaItem, position: Duration, duration: Duration?, reason: PlaybackFinishReason) {

    }

    fun onPositionDiscontinuity(player: MediaPlayer, oldPosition: Duration, newPosition: Duration) {

    }

    fun onUnload(mediaItem: MediaItem) {

    }

    fun onScreenBrightnessChange(brightness: Float) {

    }

    fun onSeeking() {

    }

    fun onSeeked() {

    }

    fun onScrubStart(position: Duration) {

    }

    fun onScrubMove(position: Duration) {

    }

    fun onScrubStop(position: Duration) {

    }
}
