/*
 * Turns Media3 player callbacks and network changes into events on a DelegatingMediaPlayer's
 * dispatcher. NetworkCallback follows the metered state of the active network and, when the player
 * no longer allows the network, pauses playback and reports NoCellularAccessException on the
 * player's handler. ComponentListener holds the player only weakly, so each of its callbacks does
 * nothing once the player is gone. On a change of item it emits finish, emptied and unload for the
 * old item, resets the player's cached position, duration, cues and tracks, then emits load start.
 * Its loadNotified flag and the player's seeking flag carry state between callbacks.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.extensions.getDeviceVolume
import com.peldavo.nplayer.sdk.extensions.getUri
import com.peldavo.nplayer.sdk.extensions.stopTimer
import java.lang.ref.WeakReference
import java.time.Duration
import kotlin.math.abs

internal class MediaPlayerImpl {

    internal class NetworkCallback(private val player: DelegatingMediaPlayer): ConnectivityManager.NetworkCallback() {
        private var lastMetered: Boolean? = null

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            checkMeteredChange()
        }

        override fun onAvailable(network: Network) {
            checkMeteredChange()
        }

        override fun onLost(network: Network) {
            checkMeteredChange()
        }

        /**
         * All three network callbacks funnel here, and a report is made only when the metered flag
         * differs from the last value seen: going from unmetered to metered reports once, and
         * later capability changes that remain metered return early.
         */
        fun checkMeteredChange() {
            if (lastMetered == player.connectivityManager?.isActiveNetworkMetered) {
                return
            }

            lastMetered = player.connectivityManager?.isActiveNetworkMetered
            if (!player.isNetworkAllowed()) {
                // Posted to the player's handler so the pause and the error dispatch run there
                // rather than on the callback's thread.
                player.handler.post {
                    reportNoCellular(player)
                }
            }
        }

        companion object {
            /**
             * The error is stored as lastError before dispatch, so listeners reacting to the event
             * already see it through the player.
             */
            private fun reportNoCellular(e: DelegatingMediaPlayer) {
                e.innerPlayer.pause()
                val error = NoCellularAccessException()
                e.lastError = error
                e.eventDispatcher.dispatchError(error)
            }
        }
    }

    internal class ComponentListener(player: DelegatingMediaPlayer): Player.Listener {
        private val playerRef = WeakReference(player)
        /**
         * Becomes true when non-empty tracks first arrive for the current item; only then is a
         * finish event sent when the item is replaced.
         */
        private var loadNotified = false

        @OptIn(UnstableApi::class)
        override fun onMetadata(metadata: Metadata) {
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val e = playerRef.get() ?: return
            e.eventDispatcher.dispatchMediaItemTransition(mediaItem, reason)
            // A repeat keeps the same item, so only a jump from the full duration back to zero is
            // reported and no state is reset.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
                e.eventDispatcher.dispatchPositionDiscontinuity(e, Duration.ofMillis(e.basePlayer.duration), Duration.ZERO)
                return
            }

            val mediaItemUri = mediaItem?.getUri()
            val mediaUri = e.mediaItem?.getUri()

            // The reset runs only when the URI changes; a transition that keeps the URI only gets
            // the dispatch above.
            if (mediaItemUri != mediaUri) {
                if (mediaUri != null) {
                    e.innerPlayer.pause()
                    if (loadNotified) {
                        var finalPosition = e.currentPositionTime ?: Duration.ZERO
                        val duration = e.durationTime
                        // Duration.seconds truncates, so any gap under two seconds counts as
                        // ended: duration 120 s and position 118.2 s leave 1.8 s, truncated to 1,
                        // so the item ended and the reported position becomes zero.
                        val ended = duration != null && abs(duration.minus(finalPosition).seconds) <= 1L
                        if (ended) {
                            finalPosition = Duration.ZERO
                        }
                        // An ending near the duration is reported as Ended even when an error is
                        // set.
                        val reason = if (ended) {
                            PlaybackFinishReason.Ended
                        } else if (e.getError() != null) {
                            PlaybackFinishReason.Error
                        } else {
                            PlaybackFinishReason.UserExited
                        }
                        // Uses the old item still stored on the player, which is replaced only
                        // further below.
                        e.eventDispatcher.dispatchPlaybackFinish(checkNotNull(e.mediaItem), finalPosition, duration, reason)
                    }
                    e.setRepeatRange(null)
                    e.eventDispatcher.dispatchEmptied()
                    e.eventDispatcher.dispatchUnload(checkNotNull(e.mediaItem))
                }
                // The reset also runs when there was no previous item, so a first load starts from
                // clean state.
                e.seeking = false
                loadNotified = false
                e.mediaItem = mediaItem
                e.currentPositionTime = null
                e.durationTime = null
                e.currentCues = CueGroup.EMPTY_TIME_ZERO
                e.currentTracks = Tracks.EMPTY
                if (mediaItem != null) {
                    e.eventDispatcher.dispatchLoadStart()
                }
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            val e = playerRef.get() ?: return
            e.currentTracks = tracks
            // Autoplay is applied only once tracks are known, which also marks the item as loaded
            // for the finish logic.
            if (!tracks.isEmpty && !loadNotified) {
                loadNotified = true
                e.eventDispatcher.dispatchLoadMetadata()
                e.eventDispatcher.dispatchLoadedData()
                e.basePlayer.playWhenReady = e.autoplay
            }
        }

        override fun onCues(cueGroup: CueGroup) {
            val e = playerRef.get() ?: return
            e.currentCues = cueGroup
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val e = playerRef.get() ?: return
            if (playWhenReady) {
                e.eventDispatcher.dispatchPlay()
            } else {
                e.eventDispatcher.dispatchPause()
            }
        }

        override fun onEvents(player: Player, events: Player.Events) {
            // Unset durations are skipped, and a change is dispatched only when the value differs
            // from the cached one.
            if (events.containsAny(Player.EVENT_POSITION_DISCONTINUITY, 0, Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
                val e = playerRef.get() ?: return
                if (player.duration == C.TIME_UNSET) return
                val duration = Duration.ofMillis(player.duration)
                if (duration != e.durationTime) {
                    e.durationTime = duration
                    e.eventDispatcher.dispatchDurationChange(duration)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val e = playerRef.get() ?: return
            if (isPlaying) {
                e.eventDispatcher.dispatchPlaying()
                // The position timer runs only while playing and is stopped and dropped when
                // playback stops.
                e.startPositionTimer()
            } else {
                e.positionTimer?.let { e.handler.stopTimer(it) }
                e.positionTimer = null
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val e = playerRef.get() ?: return
            e.eventDispatcher.dispatchPlaybackStateChange(playbackState)
            when (playbackState) {
                Player.STATE_IDLE -> {
                }
                Player.STATE_BUFFERING -> {
                    e.eventDispatcher.dispatchWaiting()
                }
                Player.STATE_READY -> {
                    // The seeking flag set in onPositionDiscontinuity ends here: the position is
                    // refreshed before the time update and seeked events are sent.
                    if (e.seeking) {
                        e.seeking = false
                        e.currentPositionTime = e.getCurrentTime()
                        e.eventDispatcher.dispatchTimeUpdate(e.getCurrentTime())
                        e.eventDispatcher.dispatchSeeked()
                    }
                }
                Player.STATE_ENDED -> {
                    e.eventDispatcher.dispatchEnded()
                }
            }
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            val e = playerRef.get() ?: return
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                e.eventDispatcher.dispatchPositionDiscontinuity(e, Duration.ofMillis(oldPosition.positionMs), Duration.ofMillis(newPosition.positionMs))
                // Each seek jump is reported, but seeking is started only once until READY clears
                // it, and only when tracks are loaded.
                if (!e.seeking && !e.basePlayer.currentTracks.isEmpty) {
                    e.seeking = true
                    e.eventDispatcher.dispatchSeeking()
                }
            }
        }

        override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            val e = playerRef.get() ?: return
            if (isLoading) {
                e.eventDispatcher.dispatchProgress()
            } else {
                e.eventDispatcher.dispatchSuspend()
            }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            val e = playerRef.get() ?: return
            e.eventDispatcher.dispatchRateChange(playbackParameters.speed)
        }

        override fun onPlayerError(error: PlaybackException) {
            val e = playerRef.get() ?: return
            e.eventDispatcher.dispatchError(error)
        }

        override fun onPlayerErrorChanged(error: PlaybackException?) {
        }

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            val e = playerRef.get() ?: return
            e.eventDispatcher.dispatchRepeatModeChange(repeatMode)
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val e = playerRef.get() ?: return
            e.eventDispatcher.dispatchVideoSizeChange(videoSize)
        }

        override fun onVolumeChanged(volume: Float) {
            val e = playerRef.get() ?: return
            val audioManager = e.context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                // The passed volume is ignored; the level comes from the system music stream, e.g.
                // 7 of 15 gives about 0.47.
                val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
                e.eventDispatcher.dispatchVolumeChange(volume, e.muted)
            }
        }

        override fun onDeviceVolumeChanged(volume: Int, deviceMuted: Boolean) {
            val e = playerRef.get() ?: return
            // Without an AudioManager no volume event is sent.
            val audioManager = e.context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            e.eventDispatcher.dispatchVolumeChange(audioManager.getDeviceVolume(), e.muted)
        }
    }
}
