/*
 * Holds ComponentListener, an EventListener that links a MediaPlayerWrapper's playback events to
 * DrmAgent session bookkeeping and to PlaybackInfoRepository. It holds the wrapper through a weak
 * reference, so each handler first checks that the wrapper is still there. When data has loaded,
 * it starts a keep-alive timer, seeks to a start position, reads the progress-notify interval and
 * launches subtitle loading. Play, pause, rate changes and seeks become session logs. Playback
 * finish cancels both timers, saves the last position and notifies DrmAgent.
 */
package com.peldavo.nplayer.sdk

import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.extensions.uri
import com.peldavo.nplayer.sdk.utils.Timer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.time.Duration
import kotlin.math.absoluteValue

@OptIn(UnstableApi::class)
internal class MediaSessionPlayer {

    private class ComponentListener(player: MediaPlayerWrapper)  : EventListener {
        /**
         * A weak reference does not keep the wrapper alive. Once it is collected, the handlers
         * skip all work for that player.
         */
        private val playerRef = WeakReference(player)
        private val keepAliveTimer = Timer()
        private val progressTimer = Timer()
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Set on each onLoadedData from the session settings. While it is null, onPlaying starts
         * no progress timer.
         */
        private var notifyInterval: Duration? = null

        fun stopKeepAliveTimer() {
            keepAliveTimer.cancel()
        }

        fun stopNotifyPlaybackProgressTimer() {
            progressTimer.cancel()
        }

        /**
         * Resets the wrapper's per-item state (error, text tracks, track overrides and cues) and
         * sends the empty cues to listeners. The DRM stream is then closed for the item's URI even
         * if the wrapper is gone.
         */
        override fun onUnload(mediaItem: MediaItem) {
            playerRef.get()?.also { player ->
                player.playerError = null
                player.textTracks.clear()

                player.trackSelectionParameters =
                    (player.innerPlayer as Player).trackSelectionParameters.buildUpon()
                        .clearOverrides().build()

                player.currentCues = CueGroup.EMPTY_TIME_ZERO

                for (listener in player.listeners) {
                    listener.onCues(player.currentCues)
                }
            }

            val uri = mediaItem.uri ?: return
            DrmAgent.shared.closeVideoStream(uri)
        }

        override fun onLoadStart() {
            playerRef.get()?.also { player ->
                (player.innerPlayer as Player).currentMediaItem
            }
        }

        override fun onLoadedData() {
            // Cancelling first means a reload never leaves two keep-alive timers running. The
            // first tick comes after 10000 ms, then every 10000 ms.
            keepAliveTimer.cancel()
            keepAliveTimer.schedule(10000, 10000, KeepAliveAction(this))

            val player = playerRef.get() ?: return
            val uri = player.innerPlayer.currentSrc ?: return

            // Holds milliseconds. For example, the fragment "t=12.5" gives 12500.0. A fragment
            // without a "t=" prefix, or with text that is not a number, gives null.
            val startTimeInSeconds = uri.fragment?.let {
                if (it.startsWith("t="))
                    uri.fragment?.split("t=")?.last()?.toDoubleOrNull()?.times(1000)
                else
                    null
            }

            val sessionSettings = DrmAgent.shared.getSessionSettings(uri)

            // Priority order: the URI start time, then lastPlayedTime from the session settings,
            // then the saved repository entry.
            val playbackInfo = startTimeInSeconds?.let {
                Duration.ofMillis(it.toLong())
            } ?: sessionSettings?.content?.lastPlayedTime ?: PlaybackInfoRepository.shared.findBy(
                uri
            )?.lastPlayedTime

            if (playbackInfo != null) {
                // Duration.seconds truncates the difference. With a length of 600 s and a saved
                // position of 599.5 s, the difference is 0, so playback starts from the default
                // position. With a saved position of 300 s, the difference is 300, so the player
                // seeks there.
                if ((player.innerPlayer.duration.minus(playbackInfo)).seconds.absoluteValue > 1) {
                    player.innerPlayer.seekTo(playbackInfo, true)
                } else {
                    // the saved position is at the end, so start from the default position
                    (player.innerPlayer as Player).seekToDefaultPosition()
                }
            }

            notifyInterval = sessionSettings?.callback?.interval

            // Cancels any earlier subtitle job before starting one for the current item.
            player.job?.cancel()
            val mediaItem = (player.innerPlayer as Player).currentMediaItem
            // Loads the item's subtitle configurations in a main-scope coroutine. No job is
            // started when the item has no such list.
            mediaItem?.localConfiguration?.subtitleConfigurations?.also { subtitleConfigurations ->
                player.job = MainScope().launch {
                    SubtitleTrackLoader(player, subtitleConfigurations).run()
                }
            }
        }

        override fun onDurationChange(duration: Duration) {
            playerRef.get()?.also { player ->
                val uri = player.innerPlayer.currentSrc ?: return

                // Durations are reported to DrmAgent, keyed by the current source URI.
                DrmAgent.shared.updateDuration(uri, duration)
            }
        }

        @UnstableApi
        override fun onTimeUpdate(position: Duration) {
            playerRef.get()?.also { player ->
                val uri = player.innerPlayer.currentSrc ?: return

                DrmAgent.shared.updateCurrentPosition(uri, position)

                // Each time update also dispatches the cues due at that position.
                MediaPlayerWrapper.dispatchCues(player, position)
            }
        }

        override fun onPlaying() {
            playerRef.get()?.also { player ->
                val uri = player.innerPlayer.currentSrc ?: return
                DrmAgent.shared.addSessionLog(
                    uri,
                    SessionLog.Playing(player.innerPlayer.currentTime, player.innerPlayer.playbackRate)
                )

                // The timer is restarted on every play, ticks every notifyInterval, and is
                // cancelled on pause and on finish. Each tick re-reads the weak reference and does
                // nothing once the wrapper or its source is gone.
                notifyInterval?.let {
                    progressTimer.cancel()
                    progressTimer.schedule(it.toMillis(), it.toMillis()) {
                        playerRef.get()?.let {
                            val uri = it.innerPlayer.currentSrc ?: return@let
                            DrmAgent.shared.notifyPlaybackProgress(uri, PlaybackProgressErrorHandler(this, it))
                        }
                    }
                }
            }
        }

        override fun onRateChange(playbackRate: Float) {
            playerRef.get()?.also { player ->
                val uri = player.innerPlayer.currentSrc ?: return

                // A rate change is logged as Playing only when paused is false. A paused value of
                // null or true is skipped.
                player.innerPlayer.paused.takeIf { it == false  }?.also {
                    DrmAgent.shared.addSessionLog(
                        uri,
                        SessionLog.Playing(
                            player.innerPlayer.currentTime,
                            playbackRate
                        )
                    )
                }
            }
        }

        override fun onPause() {
            playerRef.get()?.also { player ->
                val uri = player.innerPlayer.currentSrc ?: return
                DrmAgent.shared.addSessionLog(uri, SessionLog.Paused(player.innerPlayer.currentTime))

                progressTimer.cancel()
            }
        }

        override fun onPlaybackFinish(
            mediaItem: MediaItem,
            position: Duration,
            duration: Duration?,
            reason: PlaybackFinishReason
        ) {
            // The timers are cancelled before the weak-reference check, so they stop even when the
            // wrapper has been collected.
            keepAliveTimer.cancel()
            progressTimer.cancel()

            playerRef.get()?.also {
                val uri = mediaItem.uri ?: return

                // Merges the position and duration into the existing record for the URI, or a new
                // one, and saves it. DrmAgent is then notified, and its result is ignored.
                val playbackInfo =
                    PlaybackInfoRepository.shared.getOrNew(uri).copy(lastPlayedTime = position, duration = duration)
                PlaybackInfoRepository.shared.save(playbackInfo)

                DrmAgent.shared.notifyPlaybackFinish(
                    uri,
                    reason,
                    ResultIgnoringCallback
                )
            }
        }

        override fun onPositionDiscontinuity(
            player: MediaPlayer,
            oldPosition: Duration,
            newPosition: Duration
        ) {
            playerRef.get()?.also {
                // Reads the source from the player parameter; the weak reference only decides
                // whether the seek is logged.
                val uri = player.currentSrc ?: return
                DrmAgent.shared.addSessionLog(
                    uri,
                    SessionLog.Seeking(
                        oldPosition,
                        newPosition
                    )
                )
            }
        }
    }
}
