/*
 * Turns Media3 player callbacks into state updates and eventDispatcher calls on the owning
 * MediaPlayerImpl, and pauses playback with an error when the metered state of the network changes
 * while cellular playback is not allowed. ComponentListener holds its owner weakly, and its
 * callbacks do nothing once the owner has been collected. On each change of item,
 * onMediaItemTransition resets per-item state and fires load start. The first non-empty track list
 * then fires load metadata and loaded data and applies autoplay, and that flag decides whether a
 * later transition reports a playback finish. Seeks are tracked through isSeeking: a seek
 * discontinuity sets it, and the next READY state clears it and reports the settled position.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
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
import com.peldavo.nplayer.sdk.extensions.deviceVolume
import com.peldavo.nplayer.sdk.extensions.uri
import com.peldavo.nplayer.sdk.extensions.stopTimer
import java.lang.ref.WeakReference
import java.time.Duration
import kotlin.math.abs

internal class MediaPlayerImplListeners(
    val context: Context?,
    val handler: Handler
) {
    internal class ComponentListener(
        owner: MediaPlayerImpl
    ): Player.Listener {
        /**
         * Held weakly so that registering this listener on the player does not keep the owner
         * alive; each callback reads it again and returns when it is gone.
         */
        private val playerRef = WeakReference(owner)
        /**
         * Set by the first non-empty track list of the current item and cleared on every item
         * change; a finish event is sent only for an item that reached this point.
         */
        private var tracksDispatched = false

        override fun onEvents(player: Player, events: Player.Events) {
            // Any of these three events can change the duration, and onEvents sees them batched,
            // so one check covers them all.
            if (events.containsAny(
                    Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_TIMELINE_CHANGED, Player.EVENT_AVAILABLE_COMMANDS_CHANGED
                )) {
                val owner = playerRef.get()
                if (owner != null) {
                    // A duration event is sent only for a known duration that differs from the
                    // last one stored.
                    val duration = Duration.ofMillis(player.duration)
                    if (player.duration != C.TIME_UNSET && owner.currentDuration != duration) {
                        owner.currentDuration = duration
                        owner.eventDispatcher.dispatchDurationChange(duration)
                    }
                }
            }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        }

        override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {
        }

        override fun onPlayerErrorChanged(error: PlaybackException?) {
        }

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        }

        @OptIn(UnstableApi::class)
        override fun onMetadata(metadata: Metadata) {
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val owner = playerRef.get() ?: return
            owner.eventDispatcher.dispatchMediaItemTransition(mediaItem, reason)
            // A repeat of the same item is reported as a jump from its end to zero, then returns
            // before the unload path, so the item is neither finished nor reset.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
                owner.eventDispatcher.dispatchPositionDiscontinuity(
                    owner, Duration.ofMillis(owner.basePlayer.duration), Duration.ZERO
                )
                return
            }

                // mediaItem is the item being moved to, while owner.currentMediaItem still holds
                // the item being left; equal URIs skip every reset below.
                val oldUri = mediaItem?.uri
                val newUri = owner.currentMediaItem?.uri
                if (oldUri != newUri) {
                // With no previous URI, as before the first item, there is nothing to finish or
                // unload.
                if (newUri != null) {
                    owner.pause()
                    if (tracksDispatched) {
                        val currentTime = owner.position ?: Duration.ZERO
                        val duration = owner.currentDuration
                        // Counts as ended when the remaining time, for a position at or before the
                        // end, is under two whole seconds: with a duration of 120 s and a position
                        // of 118.6 s the gap is 1.4 s, its seconds field is 1, so the reason is
                        // Ended and finalTime is zero; at 118 s the gap is 2 s, giving UserExited,
                        // or Error when owner.error is set.
                        val playbackEnded = duration != null && abs(duration.minus(currentTime).seconds) <= 1
                        val finalTime = if (playbackEnded) Duration.ZERO else currentTime
                        val reason = if (playbackEnded) PlaybackFinishReason.Ended else when(owner.error) {
                            null -> PlaybackFinishReason.UserExited
                            else -> PlaybackFinishReason.Error
                        }
                        owner.eventDispatcher.dispatchPlaybackFinish(owner.currentMediaItem ?: error("Required value was null."), finalTime, duration, reason)
                    }
                    // Cleared on an item change so it does not carry over to the next item.
                    owner.repeatRange = null
                    owner.eventDispatcher.dispatchEmptied()
                    // Must run before currentMediaItem is reassigned below, because it still names
                    // the item being unloaded.
                    owner.eventDispatcher.dispatchUnload(owner.currentMediaItem ?: error("Required value was null."))
                }

                // A pending seek and every per-item value are reset, so the new item starts with
                // no position, duration, cues or tracks.
                owner.isSeeking = false
                tracksDispatched = false
                owner.currentMediaItem = mediaItem

                owner.position = null
                owner.currentDuration = null
                owner.cues = CueGroup.EMPTY_TIME_ZERO
                owner.tracks = Tracks.EMPTY
                if (mediaItem != null) {
                    owner.eventDispatcher.dispatchLoadStart()
                    // A controller reports no track change for equal tracks, so known ones count now.
                    owner.basePlayer.currentTracks.takeIf { !it.isEmpty }?.let { onTracksChanged(it) }
                }
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            val owner = playerRef.get() ?: return
            owner.tracks = tracks
            // Later track changes for the same item only update owner.tracks.
            if (!tracks.isEmpty && !tracksDispatched) {
                tracksDispatched = true
                owner.eventDispatcher.dispatchLoadMetadata()
                owner.eventDispatcher.dispatchLoadedData()

                // Autoplay is applied once per item, when its tracks first arrive.
                owner.basePlayer.playWhenReady = owner.autoplay
            }
        }

        override fun onCues(cueGroup: CueGroup) {
            val owner = playerRef.get() ?: return
            owner.cues = cueGroup
        }
        
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val owner = playerRef.get() ?: return
            // play and pause follow the requested state; playing is sent separately by
            // onIsPlayingChanged, once the player actually runs.
            if (playWhenReady) {
                owner.eventDispatcher.dispatchPlay()
            } else {
                owner.eventDispatcher.dispatchPause()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val owner = playerRef.get() ?: return
            if (isPlaying) {
                owner.eventDispatcher.dispatchPlaying()
                // Position updates are timed only while playing; the stopped timer is dropped from
                // the owner.
                owner.startPositionTimer()
            } else {
                owner.positionTimer?.let { owner.handler.stopTimer(it) }
                owner.positionTimer = null
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val owner = playerRef.get() ?: return
            owner.eventDispatcher.dispatchPlaybackStateChange(playbackState)
            when (playbackState) {
                Player.STATE_BUFFERING -> owner.eventDispatcher.dispatchWaiting()
                Player.STATE_READY -> {
                    // READY after a seek ends it: the settled position is stored, then a time
                    // update and seeked are sent, in that order.
                    if (owner.isSeeking) {
                        owner.isSeeking = false
                        owner.position = owner.currentTime
                        owner.eventDispatcher.dispatchTimeUpdate(owner.currentTime)
                        owner.eventDispatcher.dispatchSeeked()
                    }
                }
                Player.STATE_ENDED -> {
                    owner.eventDispatcher.dispatchEnded()
                }
            }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            val owner = playerRef.get() ?: return
            owner.eventDispatcher.dispatchRateChange(playbackParameters.speed)
        }

        override fun onPlayerError(error: PlaybackException) {
            val owner = playerRef.get() ?: return
            owner.eventDispatcher.dispatchError(error)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            val owner = playerRef.get() ?: return
            // Only seek discontinuities are reported; automatic transitions and other reasons are
            // ignored here.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                owner.eventDispatcher.dispatchPositionDiscontinuity(owner, Duration.ofMillis(oldPosition.positionMs), Duration.ofMillis(newPosition.positionMs))
                // Seeking is announced once per seek and not while no tracks are loaded, so a seek
                // before loading finishes gets a discontinuity but no seeking or seeked events.
                if (!owner.isSeeking && !owner.basePlayer.currentTracks.isEmpty) {
                    owner.isSeeking = true
                    owner.eventDispatcher.dispatchSeeking()
                }
            }
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            val owner = playerRef.get() ?: return
            owner.eventDispatcher.dispatchRepeatModeChange(repeatMode)
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            val owner = playerRef.get() ?: return
            if (isLoading) {
                owner.eventDispatcher.dispatchProgress()
            } else {
                owner.eventDispatcher.dispatchSuspend()
            }
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val owner = playerRef.get() ?: return
            owner.eventDispatcher.dispatchVideoSizeChange(videoSize)
        }

        override fun onVolumeChanged(volume: Float) {
            val owner = playerRef.get() ?: return
            // The volume argument is not used: the reported volume is the music stream level as a
            // fraction of its maximum, e.g. 6 of 15 gives 0.4. Without a context or audio service
            // nothing is sent.
            val audioManager = owner.context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            owner.eventDispatcher.dispatchVolumeChange(currentVolume.toFloat() / maxVolume, owner.muted)
        }

        override fun onDeviceVolumeChanged(volume: Int, deviceMuted: Boolean) {
            val owner = playerRef.get() ?: return
            // Also ignores the callback's values and reports the device volume read through the
            // audio manager, together with the player's own mute flag.
            val audioManager = owner.context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            owner.eventDispatcher.dispatchVolumeChange(audioManager.deviceVolume, owner.muted)
        }
    }

    // Pauses playback with an error when the active network turns metered and cellular playback is not allowed.
    internal class NetworkCallback(
        private val player: MediaPlayerImpl
    ): ConnectivityManager.NetworkCallback() {
        private var lastMetered: Boolean? = null

        /**
         * lastMetered starts null, so the first callback with a known network records its state; a
         * null connectivityManager yields null, equal to the start value, and nothing happens. A
         * change in either direction leads to the cellular check.
         */
        private fun checkMeteredState() {
            val lastState = lastMetered
            if (lastState != player.connectivityManager?.isActiveNetworkMetered()) {
                lastMetered = player.connectivityManager?.isActiveNetworkMetered()
                if (!player.isCellularPlaybackAllowed()) {
                    // The pause, the stored error and its dispatch run on the player's handler
                    // rather than inside the network callback.
                    player.handler.post {
                        player.pause()
                        val error = NoCellularAccessException()
                        player.cellularError = error
                        player.eventDispatcher.dispatchError(error)
                    }
                }
            }
        }

        /**
         * Availability, capability changes and loss all lead to the same comparison, so repeated
         * callbacks without a metered change send nothing.
         */
        override fun onAvailable(network: Network) {
            checkMeteredState()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            checkMeteredState()
        }

        override fun onLost(network: Network) {
            checkMeteredState()
        }
    }

    companion object
}
