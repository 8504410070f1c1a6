/*
 * Links MediaPlayer callbacks to DRM session bookkeeping, saved playback positions and subtitle
 * state for a ForwardingSubtitlePlayer that it holds only weakly. Loaded data starts a repeating
 * keep-alive, restores the start position and reads the progress interval. Playing starts the
 * progress timer at that interval, and pause or finish cancels it. Playing, paused and seeking
 * events are logged against the current source URI, and finish saves position and duration to the
 * repository. When a tick's DRM call fails, its timer cancels itself and the player is stopped and
 * given the error on the main looper.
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
import kotlin.math.abs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class ComponentListener(owner: ForwardingSubtitlePlayer) :
    MediaPlayer.Listener {
    /**
     * Held weakly so the listener never keeps the player alive; almost every callback returns
     * early once it is collected.
     */
    private val ownerWeakRef = WeakReference(owner)
    private val keepAliveTask = Timer()
    private val progressTask = Timer()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set from session settings in onLoadedData; while null, onPlaying starts no progress timer.
     */
    private var callbackInterval: Duration? = null

    companion object {
        /**
         * On a MediaPlayerException the keep-alive timer stops and playback fails; any other
         * failure type casts to null and is ignored.
         */
        fun keepAliveTick(listener: ComponentListener) {
            val owner = listener.ownerWeakRef.get() ?: return
            val srcUri = owner.innerPlayer.currentSrc ?: return
            DrmAgent.shared.keepAliveSession(srcUri) { result ->
                val error = (result.exceptionOrNull() as? MediaPlayerException)
                if (error != null) {
                    listener.keepAliveTask.cancel()
                    listener.mainHandler.post {
                        // Skips teardown if the player is already idle, so a late failure after a
                        // stop or an earlier error does not clear and report again.
                        if (owner.innerPlayer.playbackState == Player.STATE_IDLE) return@post
                        owner.innerPlayer.stop()
                        owner.innerPlayer.clearMediaItems()
                        owner.setPlayerError(error)
                    }
                }
            }
        }

        /**
         * Same failure handling as keepAliveTick, applied to progress reports and the progress
         * timer.
         */
        fun progressTick(listener: ComponentListener) {
            val owner = listener.ownerWeakRef.get() ?: return
            val srcUri = owner.innerPlayer.currentSrc ?: return
            DrmAgent.shared.notifyPlaybackProgress(srcUri) { result ->
                val error = (result.exceptionOrNull() as? MediaPlayerException)
                if (error != null) {
                    listener.progressTask.cancel()
                    listener.mainHandler.post {
                        if (owner.innerPlayer.playbackState == Player.STATE_IDLE) return@post
                        owner.innerPlayer.stop()
                        owner.innerPlayer.clearMediaItems()
                        owner.setPlayerError(error)
                    }
                }
            }
        }
    }

    private fun scheduleKeepAlive() {
        keepAliveTask.cancel()
        // Both timing arguments are 30,000 ms; cancelling first keeps a reload from running two
        // keep-alive schedules.
        keepAliveTask.schedule(30.seconds.inWholeMilliseconds, 30.seconds.inWholeMilliseconds) {
            keepAliveTick(this)
        }
    }

    private fun scheduleProgress(interval: Duration) {
        progressTask.cancel()
        progressTask.schedule(interval.toMillis(), interval.toMillis()) {
            progressTick(this)
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        val owner = ownerWeakRef.get() ?: return
        if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
            if (!MediaPlayerBaseFragment.pauseAtEndOfMediaItems) {
                // Continue playing if pauseAtEndOfMediaItems is false
                owner.innerPlayer.play()
            }
        }
    }

    override fun onPlaybackFinish(
        mediaItem: MediaItem,
        position: Duration,
        duration: Duration?,
        reason: PlaybackFinishReason
    ) {
        // Timers are cancelled before the owner check, so they stop even when the player is gone.
        keepAliveTask.cancel()
        progressTask.cancel()
        val owner = ownerWeakRef.get() ?: return
        val srcUri = mediaItem.uri ?: return
        // Merges final position and duration into the stored record, creating one if the URI has
        // none.
        val playbackInfo = PlaybackInfoRepository.shared.getOrNew(srcUri)
        PlaybackInfoRepository.shared.save(
            playbackInfo.copy(
                lastPlayedTime = position,
                duration = duration
            )
        )
        DrmAgent.shared.notifyPlaybackFinish(srcUri, reason)
    }

    override fun onUnload(mediaItem: MediaItem) {
        val owner = ownerWeakRef.get()
        if (owner != null) {
            // Error, text tracks and track overrides are reset so the next item starts without
            // state from this one.
            owner.setPlayerError(null)
            owner.textTracks.clear()
            owner.trackSelectionParameters = owner.innerPlayer.trackSelectionParameters
                .buildUpon()
                .clearOverrides()
                .build()

            // Clear tracks data
            owner.currentCues = CueGroup.EMPTY_TIME_ZERO
            // Listeners receive the empty cue group so subtitles on screen are cleared.
            for (listener in owner.listeners) {
                listener.onCues(owner.currentCues)
            }
        }
        // The DRM stream is closed even if the owner was collected.
        val srcUri = mediaItem.uri ?: return

        DrmAgent.shared.closeVideoStream(srcUri)
    }

    override fun onLoadStart() {
        val owner = ownerWeakRef.get()
        val mediaItem = owner?.innerPlayer?.currentMediaItem ?: return
    }

    override fun onLoadedData() {
        // Keep-alive starts before the owner check, so it runs even if the later steps return
        // early.
        scheduleKeepAlive()

        val owner = ownerWeakRef.get() ?: return
        val srcUri = owner.innerPlayer.currentSrc ?: return

        val startFrom: Duration? =
            if (srcUri.fragment?.startsWith("t=") == true) {
                // Example: fragment "t=90.5" splits to ["", "90.5"] and yields 90,500 ms; a
                // non-numeric value gives null and falls through to the stored positions.
                srcUri.fragment?.split("t=")?.last()?.toDoubleOrNull()?.let {
                    Duration.ofMillis((it * 1000).toLong())
                }
            } else {
                null
            }

        val settings = DrmAgent.shared.getSessionSettings(srcUri)

        // If has no startFrom position, load from session settings or local database if available
        val startAt = startFrom
            ?: settings?.content?.lastPlayedTime
            ?: PlaybackInfoRepository.shared.findBy(srcUri)?.lastPlayedTime

        if (startAt != null) {
            // Duration.seconds counts whole seconds: with a 600 s duration, a start at 598 s
            // differs by 2 and is sought, while 599.5 s differs by 0 and seeks to the default
            // position instead.
            if (abs(owner.innerPlayer.duration.minus(startAt).seconds) > 1L) {
                owner.innerPlayer.seekTo(startAt, true)
            } else {
                owner.innerPlayer.seekToDefaultPosition()
            }
        }

        // Load callback interval
        callbackInterval = settings?.callback?.interval

        // Load subtitles
        owner.job?.cancel()
        val mediaItem = owner.innerPlayer.currentMediaItem
        val subtitleConfigs = mediaItem?.localConfiguration?.subtitleConfigurations
        if (subtitleConfigs != null) {
            // Replaces the job cancelled just above, so tracks from an earlier item stop loading.
            owner.job = MainScope().launch {
                owner.buildTextTracks(subtitleConfigs)
            }
        }
    }

    override fun onDurationChange(duration: Duration) {
        val owner = ownerWeakRef.get() ?: return
        val srcUri = owner.innerPlayer.currentSrc ?: return
        DrmAgent.shared.updateDuration(srcUri, duration)
    }

    @OptIn(UnstableApi::class)
    override fun onTimeUpdate(position: Duration) {
        val owner = ownerWeakRef.get() ?: return
        val srcUri = owner.innerPlayer.currentSrc ?: return
        DrmAgent.shared.updateCurrentPosition(srcUri, position)
        // Cues are refreshed on every time update to match the new position.
        owner.updateCues(position)
    }

    override fun onPlaying() {
        val owner = ownerWeakRef.get() ?: return
        val srcUri = owner.innerPlayer.currentSrc ?: return

        // Save playing timestamp
        DrmAgent.shared.addSessionLog(srcUri, SessionLog.Playing(
            timestamp = owner.innerPlayer.currentTime,
            playbackRate = owner.innerPlayer.playbackRate
        ))

        // Progress reports run only while playing, and only when the session supplied an interval.
        callbackInterval?.let { interval ->
            scheduleProgress(interval)
        }
    }

    override fun onRateChange(playbackRate: Float) {
        val owner = ownerWeakRef.get() ?: return
        val srcUri = owner.innerPlayer.currentSrc ?: return
        // Rate changes while paused are not logged; the next onPlaying records the rate then
        // current.
        if (!owner.innerPlayer.paused) {
            DrmAgent.shared.addSessionLog(srcUri, SessionLog.Playing(
                timestamp = owner.innerPlayer.currentTime,
                playbackRate = playbackRate
            ))
        }
    }

    override fun onPause() {
        val owner = ownerWeakRef.get() ?: return
        val srcUri = owner.innerPlayer.currentSrc ?: return

        // Save paused timestamp
        DrmAgent.shared.addSessionLog(srcUri, SessionLog.Paused(
            timestamp = owner.innerPlayer.currentTime,
        ))
        // Keep-alive continues while paused; only progress reporting stops.
        progressTask.cancel()
    }

    override fun onPositionDiscontinuity(
        player: MediaPlayer,
        oldPosition: Duration,
        newPosition: Duration
    ) {
        val owner = ownerWeakRef.get() ?: return
        // The source comes from the callback's player, not from the owner's inner player.
        val srcUri = player.currentSrc ?: return

        // Save seeking
        DrmAgent.shared.addSessionLog(srcUri, SessionLog.Seeking(
            oldTimestamp = oldPosition,
            newTimestamp = newPosition
        ))
    }

    @Deprecated("Use onUnload instead")
    override fun onEmptied() {
        // Handled in [onUnload]
        super.onEmptied()
    }
}
