/*
 * Listens to MediaSessionPlayer events and forwards them to DrmAgent as duration, position and
 * session log updates, and saves the last position per URL to PlaybackInfoRepository when playback
 * finishes. Once data loads, it picks a start position from the URL fragment, the session settings
 * or the saved info, and starts a 10-second keep-alive timer. On playing, it also starts an
 * optional progress timer whose interval comes from the session settings. If a keep-alive or
 * progress call fails with MediaPlayerException, the player is stopped, cleared and given that
 * error on the main looper.
 */
package com.peldavo.nplayer.sdk

import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.extensions.uri
import com.peldavo.nplayer.sdk.utils.Timer
import java.lang.ref.WeakReference
import java.time.Duration
import kotlin.math.absoluteValue
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class MediaSessionPlayer : MediaPlayer() {
    class ComponentListener(outer: MediaSessionPlayer) : MediaPlayer.Listener {

        /**
         * Held weakly so the listener does not keep the player alive; callbacks that need the
         * player return early once it has been collected.
         */
        private val playerRef = WeakReference(outer)

        /**
         * saveTimer drives keep-alive calls; intervalTimer drives progress notices at
         * callbackInterval, which onLoadedData sets from the session settings.
         */
        private val saveTimer: Timer = Timer()
        private val intervalTimer: Timer = Timer()
        private var callbackInterval: Duration? = null
        /**
         * Timer results are applied through this handler, so stop, clear and the error update run
         * on the main looper.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        private fun ignoreResult(result: Result<Unit>) {
            // The result of the finish notification is not used.
        }

        /**
         * Acts only on a MediaPlayerException failure; success or any other failure is ignored.
         * The keep-alive timer is cancelled at once so no further calls go out, and the idle check
         * skips the stop when the player is already idle.
         */
        private fun onKeepAliveResult(player: MediaSessionPlayer, result: Result<Unit>) {

            val exception = result.exceptionOrNull()

            if (exception is MediaPlayerException) {
                saveTimer.cancel()
                mainHandler.post {
                    if (player.player.playbackState == Player.STATE_IDLE) {
                        return@post
                    }

                    player.player.stop()
                    player.player.clearMediaItems()
                    player.updateError(exception)
                }
            }
        }

        /**
         * Same handling as onKeepAliveResult, but it cancels the progress timer instead.
         */
        private fun onProgressResult(player: MediaSessionPlayer, result: Result<Unit>) {
            val exception = result.exceptionOrNull()

            if (exception is MediaPlayerException) {
                intervalTimer.cancel()
                mainHandler.post {
                    if (player.player.playbackState == Player.STATE_IDLE) {
                        return@post
                    }

                    player.player.stop()
                    player.player.clearMediaItems()
                    player.updateError(exception)
                }
            }
        }

        /**
         * Timers are cancelled before the ref check, so they stop even when the player is gone.
         * The position is saved on an existing or new record for the URL, then DrmAgent is told
         * the reason.
         */
        override fun onPlaybackFinish(mediaItem: MediaItem, position: Duration, duration: Duration?, reason: PlaybackFinishReason) {

            saveTimer.cancel()
            intervalTimer.cancel()

            playerRef.get() ?: return
            val videoUrl = mediaItem.uri ?: return

            PlaybackInfoRepository.shared.getOrNew(videoUrl).let {
                PlaybackInfoRepository.shared.save(it.copy(lastPlayedTime = position, duration = duration))
            }

            DrmAgent.shared.notifyPlaybackFinish(videoUrl, reason, this::ignoreResult)
        }

        override fun onUnload(mediaItem: MediaItem) {

            // Resets the error, text tracks, track overrides and cues, and pushes the empty cue
            // group so listeners hold no stale cues.
            playerRef.get()?.apply {
                updateError(null)
                textTracks.clear()
                trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .clearOverrides()
                    .build()
                currentCues = CueGroup.EMPTY_TIME_ZERO
                listeners.forEach { it.onCues(currentCues) }
            }

            // The stream is closed even when the player has been collected.
            val videoUrl = mediaItem.uri ?: return

            DrmAgent.shared.closeVideoStream(videoUrl)
        }

        override fun onLoadStart() {

            val player = playerRef.get() ?: return
            player.player.currentMediaItem
        }

        override fun onLoadedData() {

            // Started before the ref check, so keep-alive runs whenever data loads; each call
            // restarts it.
            startSaveTimer()

            val player = playerRef.get() ?: return
            val videoUrl = player.player.currentSrc ?: return

            var startTime: Duration? = null

            // A "t=<seconds>" fragment gives the start position
            if (videoUrl.fragment?.startsWith("t=") == true) {
                // For example, fragment "t=12.5" splits into "" and "12.5" and gives 12500 ms; a
                // non-numeric value leaves startTime null.
                videoUrl.fragment?.split("t=")?.last()?.toDoubleOrNull()?.let { seconds ->
                    startTime = Duration.ofMillis((seconds * 1000).toLong())
                }
            }

            val launchSettings = DrmAgent.shared.getSessionSettings(videoUrl = videoUrl)

            // A fragment time wins; otherwise the session settings are used, then the saved
            // playback info.
            if (startTime == null) {
                startTime = launchSettings?.content?.lastPlayedTime ?: PlaybackInfoRepository.shared.`findBy`(videoUrl = videoUrl)?.lastPlayedTime
            }

            if (startTime != null) {
                // Seeks only if the start is more than about a second from the end. With duration
                // 600 s and start 599.5 s, the difference is 0 whole seconds, so playback goes to
                // the default position instead.
                if ((player.player.duration - startTime!!).seconds.absoluteValue > 1) {
                    player.player.seekTo(startTime!!, true)
                }
                else {
                    player.player.seekToDefaultPosition()
                }
            }

            callbackInterval = launchSettings?.callback?.interval

            // Cancels the previous subtitle load, so only the current item's job runs.
            player.job?.cancel()
            player.player.currentMediaItem?.localConfiguration?.subtitleConfigurations?.let {
                player.job = MainScope().launch {
                    LoadSubtitlesAction.execute(player, it)
                }
            }
        }

        override fun onDurationChange(duration: Duration) {
            val player = playerRef.get() ?: return
            val videoUrl = player.player.currentSrc ?: return

            DrmAgent.shared.updateDuration(videoUrl = videoUrl, duration = duration)
        }

        @OptIn(UnstableApi::class)
        override fun onTimeUpdate(position: Duration) {

            val player = playerRef.get() ?: return
            val videoUrl = player.player.currentSrc ?: return

            DrmAgent.shared.updateCurrentPosition(videoUrl = videoUrl, position = position)

            // Cues are refreshed on every time update.
            player.updateCues(position)
        }

        override fun onPlaying() {

            val player = playerRef.get() ?: return
            val videoUrl = player.player.currentSrc ?: return

            DrmAgent.shared.addSessionLog(videoUrl = videoUrl, log = SessionLog.Playing(at = player.player.currentTime, speed = player.player.playbackRate))

            // A null interval means no progress timer runs.
            callbackInterval?.let {
                startIntervalTimer(it)
            }
        }

        override fun onRateChange(playbackRate: Float) {

            val player = playerRef.get() ?: return
            val videoUrl = player.player.currentSrc ?: return

            // Only log rate changes while playing
            if (!player.player.paused) {
                DrmAgent.shared.addSessionLog(videoUrl = videoUrl, log = SessionLog.Playing(at = player.player.currentTime, speed = playbackRate))
            }
        }

        override fun onPause() {

            val player = playerRef.get() ?: return
            val videoUrl = player.player.currentSrc ?: return

            DrmAgent.shared.addSessionLog(videoUrl = videoUrl, log = SessionLog.Paused(at = player.player.currentTime))
            // Progress notices stop while paused; onPlaying restarts them.
            intervalTimer.cancel()
        }

        override fun onPositionDiscontinuity(player: MediaPlayer, oldPosition: Duration, newPosition: Duration) {

            // The URL comes from the event's player; the weak reference only gates the call.
            playerRef.get() ?: return
            val videoUrl = player.currentSrc ?: return

            DrmAgent.shared.addSessionLog(videoUrl = videoUrl, log = SessionLog.Seeking(from = oldPosition, to = newPosition))
        }

        private fun startSaveTimer() {
            saveTimer.cancel()
            // The first call comes 10 s after load, then one every 10 s until cancelled.
            saveTimer.schedule(10000L, 10000L) { keepSessionAlive() }
        }

        private fun startIntervalTimer(duration: Duration) {
            intervalTimer.cancel()
            // Delay and period both equal the interval; for example, 30 s gives the first notice
            // 30 s after playing starts.
            intervalTimer.schedule(duration.toMillis(), duration.toMillis()) { notifyProgress() }
        }

        private fun keepSessionAlive() {

            val player = playerRef.get() ?: return
            val videoUrl = player.player.currentSrc ?: return

            DrmAgent.shared.keepAliveSession(videoUrl = videoUrl, onResult = { onKeepAliveResult(player, it) })
        }

        private fun notifyProgress() {

            val player = playerRef.get() ?: return
            val videoUrl = player.player.currentSrc ?: return

            DrmAgent.shared.notifyPlaybackProgress(videoUrl = videoUrl, onResult = { onProgressResult(player, it) })
        }
    }
}
