/*
 * Callback interface for player events, with names modeled on HTML media element events plus
 * player-specific ones. Every method has an empty default body, so an implementer overrides only
 * the events it needs and ignores the rest. In this code, MediaPlaybackService's listener
 * overrides only onPlaybackFinish. Positions and durations arrive as java.time.Duration, while
 * volume and playback rate arrive as floats.
 */
package com.peldavo.nplayer.sdk

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import java.time.Duration

interface EventListener {

    /*****************************************************************/
    /***** Simple one to know when player is changed to certain ******/
    /*****************************************************************/
    @OptIn(UnstableApi::class)
    fun onResizeModeChange(mode: Int) {}
    fun onPlay() {}
    fun onPause() {}
    /**
     * Reports the duration as a Duration value, unlike the control-state listeners, which take
     * milliseconds as Long.
     */
    fun onDurationChange(duration: Duration) {}
    fun onVolumeChange(volume: Float, muted: Boolean) {}
    /**
     * The range parameter is nullable, so implementers must handle a null value as well as a set
     * range.
     */
    fun onRepeatRangeChange(repeatRange: MediaPlayer.RepeatRange?) {}

    /*****************************************************************/
    /******************** playback error ****************************/
    /*****************************************************************/
    fun onError(error: PlaybackException) {}

    /*****************************************************************/
    /*************** mimic methods for HTMLVideoElement **************/
    /*****************************************************************/
    fun onProgress() {}

    fun onLoadStart() {}

    // notify when time in playback is updated
    fun onTimeUpdate(position: Duration) {}

    fun onEnded() {}

    fun onLoadedData() {}

    fun onLoadedMetadata() {}

    fun onSeeking() {}

    fun onSeeked() {}

    /**
     * The playback rate arrives as a Float.
     */
    fun onRateChange(playbackRate: Float) {}

    @Deprecated("Use onUnload instead")
    fun onEmptied() {}

    fun onSuspend() {}

    fun onUnload(mediaItem: MediaItem) {}

    /*****************************************************************/
    /****************** mimic methods for <audio> ********************/
    /*****************************************************************/
    fun onWaiting() {}

    fun onPlaying() {}

    /*****************************************************************/
    /****************** various events for your need *****************/
    /*****************************************************************/

    fun onPositionDiscontinuity(player: MediaPlayer, oldPosition: Duration, newPosition: Duration) {}

    /**
     * The duration can be null while the position is always given. MediaPlaybackService forwards
     * both in a broadcast and adds the duration only when it is present.
     */
    fun onPlaybackFinish(mediaItem: MediaItem, position: Duration, duration: Duration?, reason: PlaybackFinishReason) {}
}
