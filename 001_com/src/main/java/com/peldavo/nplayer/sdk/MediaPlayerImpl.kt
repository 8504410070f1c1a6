/*
 * Wraps a media3 Player, delegating every member it does not override, and adds a property-style
 * media API with its own event dispatch. ComponentListener receives the wrapped player's
 * callbacks, keeps cached cues, tracks and the current item in step, and turns state changes into
 * EventDispatcher events. basePlayer unwraps nested MediaPlayerImpl instances, so reads and writes
 * reach the innermost player. A 250 ms position timer sends time updates and enforces the repeat
 * range. Hold and tap seeking build on the scrubbing methods with main-looper timers. prepare
 * applies the cellular-access check and the default rate and mute, and release cancels every
 * timer.
 */
package com.peldavo.nplayer.sdk

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Size
import com.peldavo.nplayer.sdk.extensions.activity
import com.peldavo.nplayer.sdk.extensions.audioTracks
import com.peldavo.nplayer.sdk.extensions.deselectTrack
import com.peldavo.nplayer.sdk.extensions.deviceVolume
import com.peldavo.nplayer.sdk.extensions.disablePlaybackRate
import com.peldavo.nplayer.sdk.extensions.scheduleTimer
import com.peldavo.nplayer.sdk.extensions.seekable
import com.peldavo.nplayer.sdk.extensions.selectTrack
import com.peldavo.nplayer.sdk.extensions.stopTimer
import com.peldavo.nplayer.sdk.extensions.subtitleTracks
import com.peldavo.nplayer.sdk.extensions.uri
import com.peldavo.nplayer.sdk.extensions.videoTracks
import com.peldavo.nplayer.sdk.utils.TimeRange
import com.peldavo.nplayer.sdk.utils.TimeRanges
import java.lang.ref.WeakReference
import java.time.Duration

internal class MediaPlayerImpl(
    private val innerPlayer: Player,
    private val context: Context?
) : MediaPlayer, Player by innerPlayer {
    companion object {
        private val TAG: String = MediaPlayer::class.java.simpleName
        private var counter = 0
    }

    /**
     * Registered on innerPlayer at construction; its caches back getCurrentTracks, getCurrentCues,
     * currentSrc and the media-item checks.
     */
    private inner class ComponentListener : Player.Listener {

        override fun onCues(cueGroup: CueGroup) {
            currentCues = cueGroup
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            eventDispatcher.dispatchPlaylistChange()
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Only a real change is dispatched, so repeated identical notifications produce a
            // single tracks-change event.
            if (tracks != currentTracks) {
                currentTracks = tracks
                eventDispatcher.dispatchTracksChange(tracks)
            }
            counter++
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            this@MediaPlayerImpl.mediaItem = mediaItem
        }

        override fun onPlayerError(error: PlaybackException) {
            // A player error clears any cellular refusal, so error then reports the player's own
            // error.
            cellularError = null
            eventDispatcher.dispatchError(error)
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            if (isLoading) {
                eventDispatcher.dispatchLoadingStart()
            } else {
                eventDispatcher.dispatchLoadingStop()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // A ready player that should play (re)starts the position timer; one that is
                // paused in ready stops it, so no time updates are sent while paused.
                Player.STATE_READY -> {
                    when (playWhenReady) {
                        true -> startPositionTimer()
                        false -> positionTimer?.let { handler.stopTimer(it) }
                    }
                }
                // Every buffering state is reported as seeking, whatever caused it.
                Player.STATE_BUFFERING -> {
                    eventDispatcher.dispatchSeeking()
                }
                Player.STATE_IDLE -> {
                    positionTimer?.let { handler.stopTimer(it) }
                    // An idle transition while suspendPlayback's flag is set is reported as a
                    // pause rather than idle.
                    if (suspendedByApp) {
                        eventDispatcher.dispatchPause()
                    } else {
                        eventDispatcher.dispatchIdle()
                    }
                }
                Player.STATE_ENDED -> {
                    positionTimer?.let { handler.stopTimer(it) }
                    eventDispatcher.dispatchEnded()
                }
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) {
                // Idle or ended sends no play event; buffering sends play but leaves the timer to
                // the later READY callback.
                when (innerPlayer.playbackState) {
                    Player.STATE_IDLE, Player.STATE_ENDED -> {}
                    Player.STATE_BUFFERING -> {
                        eventDispatcher.dispatchPlay()
                    }
                    Player.STATE_READY -> {
                        eventDispatcher.dispatchPlay()
                        startPositionTimer()
                    }
                }
            } else {
                eventDispatcher.dispatchPause()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                eventDispatcher.dispatchPlaying()
            }
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Seeks and item transitions send the new position at once, separate from the timer's
            // periodic updates.
            eventDispatcher.dispatchTimeChange(Duration.ofMillis(newPosition.positionMs))
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            eventDispatcher.dispatchPlaybackRateChange(playbackParameters.speed)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            eventDispatcher.dispatchResize(videoSize.pixelWidthHeightRatio, Size(videoSize.width, videoSize.height))
        }
    }

    private val componentListener = ComponentListener()
    /**
     * Every timer and posted Runnable in this class runs on this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * At most one position timer is live; startPositionTimer cancels the previous one first.
     */
    private var positionTimer: Runnable? = null

    // Clears a pending cellular error once a network becomes available
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Any newly available network clears the refusal; prepare checks again before playback
        // starts.
        override fun onAvailable(network: Network) {
            if (cellularError != null) {
                cellularError = null
            }
            super.onAvailable(network)
        }
    }

    /**
     * Kept current by onMediaItemTransition; currentSrc, isSeekable, the rate lock and the DRM
     * lookups read it.
     */
    private var mediaItem: MediaItem? = innerPlayer.currentMediaItem

    /**
     * Set only at construction and by the position timer. beginSeekTo reads the live position
     * instead.
     */
    private var positionTime: Duration? = Duration.ofMillis(innerPlayer.currentPosition)
    private var durationTime: Duration? =
        innerPlayer.duration.let { if (it != C.TIME_UNSET) Duration.ofMillis(it) else null }

    /**
     * For example, MediaPlayerImpl(MediaPlayerImpl(p)) has p as its basePlayer, taken from the
     * inner wrapper's own basePlayer.
     */
    private val basePlayer: Player = if (innerPlayer is MediaPlayerImpl) innerPlayer.basePlayer else innerPlayer

    init {
        innerPlayer.addListener(componentListener)

        // A player that is already playing gets no READY callback, so the timer is started here.
        if (innerPlayer.isPlaying) {
            startPositionTimer()
        }
    }

    private val connectivityManager: ConnectivityManager? =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Must stay below connectivityManager's declaration: initializers and init blocks run in
     * textual order, and above it the property would still be null.
     */
    init {
        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            networkCallback
        )
    }

    /**
     * Reads true only if the stored flag is set, the API level is O or higher, there is at least
     * one video track and both video dimensions are non-zero, so setting true does not guarantee
     * reading true.
     */
    override var allowsPictureInPicturePlayback: Boolean = true
        get() = field && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (this as Player).videoTracks.isNotEmpty() && innerPlayer.videoSize.width != 0 && innerPlayer.videoSize.height != 0

    override var allowsCellularAccess: Boolean = true

    override var autoplay: Boolean = true

    override val buffered: TimeRanges
        get() {
            // From the current position to the buffered position.
            val range = TimeRange(
                Duration.ofMillis(basePlayer.currentPosition),
                Duration.ofMillis(basePlayer.bufferedPosition - basePlayer.currentPosition)
            )
            // For example, position 10 000 ms and buffered position 25 000 ms give a range built
            // from 10 s and the 15 s difference.
            return TimeRanges(arrayListOf(range))
        }

    override val currentSrc: Uri?
        get() = mediaItem?.uri

    /**
     * The setter goes through seekTo(Long), so it does nothing when the item is not seekable.
     */
    override var currentTime: Duration
        get() = Duration.ofMillis(basePlayer.currentPosition)
        set(value) = seekTo(value.toMillis())

    override var defaultMuted: Boolean
        get() = defaultMutedOverride == true
        set(value) { defaultMutedOverride = value }
    private var defaultMutedOverride: Boolean? = null

    override var defaultPlaybackRate: Float
        get() = defaultPlaybackRateOverride ?: 1F
        set(value) { defaultPlaybackRateOverride = value }
    private var defaultPlaybackRateOverride: Float? = null

    /**
     * An unknown duration reads as zero, so seek and scrub positions, which are clamped to it, all
     * become zero in that case.
     */
    override val duration: Duration
        get() = basePlayer.duration.let {
            if (it != C.TIME_UNSET) {
                Duration.ofMillis(it)
            } else {
                Duration.ofMillis(0)
            }
        }

    override val ended: Boolean
        get() = basePlayer.playbackState == Player.STATE_ENDED

    /**
     * The cellular refusal takes precedence over the player's own error until a network becomes
     * available, a player error arrives or a later prepare from idle passes the check.
     */
    override val error: PlaybackException?
        get() = cellularError ?: basePlayer.playerError

    /**
     * Routes Player-typed callers to error, so they also see the cellular refusal.
     */
    override fun getPlayerError(): PlaybackException? {
        return error
    }

    /**
     * Setting true uses REPEAT_MODE_ONE; reading is true for any repeat mode other than off,
     * including REPEAT_MODE_ALL.
     */
    override var loop: Boolean
        get() = basePlayer.repeatMode != Player.REPEAT_MODE_OFF
        set(loop) {
            basePlayer.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }

    override val mediaItems: List<MediaItem>
        get() = (0 until basePlayer.mediaItemCount).map { basePlayer.getMediaItemAt(it) }

    override var muted: Boolean = false
        set(value) {
            val wasMuted = field
            field = value
            if (value) {
                // The volume is saved only on a change from unmuted to muted; for example, at
                // volume 0.7, muting twice and then unmuting restores 0.7 rather than 0.
                if (!wasMuted) volumeBeforeMute = basePlayer.volume
                basePlayer.volume = 0F
            } else {
                // Unmuting when not muted still applies volumeBeforeMute, which starts as the
                // player's volume at construction.
                basePlayer.volume = volumeBeforeMute
            }
        }
    private var volumeBeforeMute: Float = innerPlayer.volume

    override val paused: Boolean
        get() {
            // True unless the player should play and is buffering or ready.
            return !(basePlayer.playWhenReady && basePlayer.playbackState != Player.STATE_IDLE && basePlayer.playbackState != Player.STATE_ENDED)
        }

    override var playbackRate: Float
        get() = basePlayer.playbackParameters.speed
        set(value) {
            // A current item that disables the playback rate ignores the change;
            // setPlaybackParameters applies the same rule.
            val playbackParametersEnabled = mediaItem == null || !mediaItem!!.disablePlaybackRate
            if (!playbackParametersEnabled) {
                return
            }
            // With preservesPitch false, pitch follows speed; for example, rate 1.5 gives pitch
            // 1.5 instead of 1.
            val pitch = if (preservesPitch) 1F else value
            basePlayer.playbackParameters = PlaybackParameters(value, pitch)
        }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        if (mediaItem?.disablePlaybackRate == true) {
            return
        }
        basePlayer.playbackParameters = playbackParameters
    }

    override var preservesPitch: Boolean = true
        set(value) {
            // Reapplies the current speed with the new pitch at once.
            val speed = basePlayer.playbackParameters.speed
            val pitch = if (value) 1F else speed
            basePlayer.playbackParameters = PlaybackParameters(speed, pitch)
            field = value
        }

    override var repeatRange: MediaPlayer.RepeatRange? = null
        set(value) {
            if (value == field) {
                return
            }

            if (value != null) {
                // Only the first non-null range saves the repeat mode and forces REPEAT_MODE_ONE;
                // switching from one range to another keeps the saved mode, and null restores it.
                if (repeatModeBeforeRange == null) {
                    repeatModeBeforeRange = innerPlayer.repeatMode
                    innerPlayer.repeatMode = Player.REPEAT_MODE_ONE
                }
            } else {
                repeatModeBeforeRange?.let { innerPlayer.repeatMode = it }
                repeatModeBeforeRange = null
            }
            field = value
            eventDispatcher.dispatchRepeatRangeChange(value)
        }
    /**
     * The position timer, not the player, keeps playback inside the range.
     */
    private var repeatModeBeforeRange: @Player.RepeatMode Int? = null

    override var seekBackIncrement: Duration
        get() = customSeekBackIncrement ?: Duration.ofMillis(basePlayer.seekBackIncrement)
        set(value) { customSeekBackIncrement = value }
    private var customSeekBackIncrement: Duration? = null

    override var seekForwardIncrement: Duration
        get() = customSeekForwardIncrement ?: Duration.ofMillis(basePlayer.seekForwardIncrement)
        set(value) { customSeekForwardIncrement = value }
    private var customSeekForwardIncrement: Duration? = null

    override var seeking: Boolean = false
        private set

    override var deviceVolume: Float
        get() = (context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.deviceVolume ?: 0F
        set(value) {
            (context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.deviceVolume = value
        }

    override var screenBrightness: Float
        get() = (context?.let { it.activity()?.window?.attributes?.screenBrightness } ?: 0.5F).takeIf { it >= 0 } ?: 0.5F
        set(value) {
            val attributes = context?.let { it.activity()?.window?.attributes } ?: return
            attributes.screenBrightness = value
            // The attributes are assigned back to the window because changing the copy alone does
            // not apply them; without a window the setter returns before dispatching.
            context?.let { it.activity()?.window?.attributes = attributes }
            eventDispatcher.dispatchScreenBrightnessChange(value)
        }

    override val isSeekable: Boolean
        get() = innerPlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) && mediaItem?.seekable ?: false

    override val currentWatermarkSettings: WatermarkSettings?
        get() = mediaItem?.uri?.let { DrmAgent.shared.getSessionSettings(it)?.watermark }

    override val isCaptureAllowed: Boolean
        get() {
            try {
                // No current item allows capture; missing DRM session settings or a lookup that
                // throws refuses it.
                val uri = mediaItem?.uri ?: return true
                val settings = DrmAgent.shared.getSessionSettings(uri) ?: return false
                return settings.captureAllowed
            } catch (e: Exception) {
                return false
            }
        }

    /**
     * The begin timer waits 500 ms to detect a hold, the hold timer steps the scrub position, and
     * the end timer commits 500 ms after the last tap.
     */
    private var seekBeginTimer: Runnable? = null
    private var seekHoldTimer: Runnable? = null
    private var seekEndTimer: Runnable? = null
    private var scrubbing = false
    /**
     * Accumulates tap and hold steps across one scrub session, clamped to zero through the
     * duration.
     */
    private var scrubPosition: Duration = Duration.ZERO

    private val eventDispatcher = EventDispatcher()

    /**
     * Set only when suspendPlayback actually paused, so resumePlayback never starts playback that
     * was paused for another reason.
     */
    private var suspendedByApp = false

    /**
     * Non-null while scrubbing; it also holds the time of the last seek during the scrub, which
     * throttles those seeks.
     */
    private var scrubStartTime: Long? = null

    // Set when playback over a metered network is refused
    private var cellularError: NoCellularAccessException? = null

    private var currentTracks: Tracks = innerPlayer.currentTracks

    private var currentCues: CueGroup = innerPlayer.currentCues

    // Remote http(s) sources may not play over a metered network unless cellular access is allowed
    private fun isCellularPlaybackAllowed(): Boolean {
        // For example, a metered network with cellular access off refuses an https source but
        // allows a file source; without a connectivity manager everything is allowed.
        if (connectivityManager?.isActiveNetworkMetered == true && !allowsCellularAccess) {
            if (arrayOf("https", "http").contains(currentSrc?.scheme)) {
                return false
            }
        }
        return true
    }

    private fun startPositionTimer() {
        positionTimer?.let { handler.stopTimer(it) }
        // The timer holds the player weakly, so a pending tick does not keep it alive.
        val weakPlayer = WeakReference(this)
        var lastPosition: Long? = null
        val checkDuration: Duration = Duration.ofMillis(250)
        positionTimer = handler.scheduleTimer(checkDuration) {
            val player = weakPlayer.get()
            if (player != null && player.innerPlayer.isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) {
                val currentPosition = player.basePlayer.currentPosition
                // Only a changed position is dispatched, so a stalled position sends no repeated
                // updates.
                if (lastPosition == null || currentPosition != lastPosition) {
                    lastPosition = currentPosition
                    val time = Duration.ofMillis(currentPosition)
                    player.positionTime = time
                    player.eventDispatcher.dispatchTimeUpdate(time)
                    // Jump back to the start when playback leaves the repeat range
                    player.repeatRange?.let { range ->
                        if (currentPosition < range.start.toMillis() || currentPosition >= range.end.toMillis()) {
                            // For example, with a range of 10–20 s, a position of 20 000 ms or 5
                            // 000 ms seeks to 10 000; ticks are 250 ms apart, so playback can pass
                            // the end by up to that much.
                            player.seekTo(range.start.toMillis())
                        }
                    }
                }
            }
        }
    }

    override fun getSeekBackIncrement(): Long {
        return seekBackIncrement.toMillis()
    }

    override fun getSeekForwardIncrement(): Long {
        return seekForwardIncrement.toMillis()
    }

    override fun fastSeek(to: Duration) {
        // Bypasses the isSeekable check.
        basePlayer.seekTo(to.toMillis())
    }

    override fun load(mediaItems: List<MediaItem>) {
        basePlayer.setMediaItems(mediaItems)
        // Goes through the overriding prepare, so the cellular check and defaults apply.
        prepare()
    }

    override fun seekBack(increment: Duration) {
        // No clamping here; for example, position 3 000 ms and a 10 s increment pass -7 000 ms to
        // seekTo.
        seekTo(basePlayer.currentPosition - increment.toMillis())
    }

    override fun seekForward(increment: Duration) {
        seekTo(basePlayer.currentPosition + increment.toMillis())
    }

    override fun seekTo(position: Duration, force: Boolean) {
        // force skips the isSeekable check.
        if (!force && !isSeekable) {
            return
        }

        basePlayer.seekTo(position.toMillis())
    }

    override fun seekBack() {
        seekBack(seekBackIncrement)
    }

    override fun seekForward() {
        seekForward(seekForwardIncrement)
    }

    override fun seekTo(positionMs: Long) {
        if (!isSeekable) {
            return
        }
        basePlayer.seekTo(positionMs)
    }

    override fun seekTo(direction: MediaPlayer.SeekDirection) {
        // Ending right after beginning cancels the hold timer before it fires, so this is a single
        // increment step.
        beginSeekTo(direction)
        endSeekTo(direction)
    }

    override fun beginSeekTo(direction: MediaPlayer.SeekDirection) {
        if (!isSeekable) {
            return
        }

        // Only the first call of a scrub session starts scrubbing, from the current position.
        currentTime.let {
            // The scrubbing flag is set even when startScrubbing refuses to start a session.
            if (!scrubbing) {
                scrubbing = true
                scrubPosition = it
                startScrubbing(it)
            }
        }

        // A new press cancels the pending commit, so quick taps add up within one scrub session.
        seekEndTimer?.let { handler.stopTimer(it) }
        seekEndTimer = null

        seekBeginTimer?.let { handler.stopTimer(it) }
        seekBeginTimer = Runnable {
            seekHoldTimer?.let { handler.stopTimer(it) }
            // While held, keep moving the scrub position one second per tick
            seekHoldTimer = handler.scheduleTimer(Duration.ofMillis(10)) {
                val step = if (direction == MediaPlayer.SeekDirection.Back) {
                    Duration.ofSeconds(-1)
                } else {
                    Duration.ofSeconds(1)
                }
                scrubPosition = (scrubPosition.plus(step)).coerceIn(Duration.ZERO, duration)
                updateScrubbing(scrubPosition)
            }
            seekBeginTimer?.let { handler.stopTimer(it) }
            seekBeginTimer = null
        }

        // Non-null here, because it was assigned just above.
        handler.postDelayed(seekBeginTimer!!, 500)
    }

    override fun endSeekTo(direction: MediaPlayer.SeekDirection) {
        if (!isSeekable) {
            return
        }

        seekBeginTimer?.let { handler.stopTimer(it) }
        seekBeginTimer = null

        // A hold is committed at the held position at once, with no extra increment.
        if (seekHoldTimer != null) {
            scrubbing = false
            stopScrubbing(scrubPosition)
            seekHoldTimer?.let { handler.stopTimer(it) }
            seekHoldTimer = null
            return
        }

        val increment = (if (direction == MediaPlayer.SeekDirection.Back) {
            Duration.ZERO.minus(seekBackIncrement)
        } else {
            seekForwardIncrement
        })
        // For example, scrubPosition 30 s with a 10 s back increment gives 20 s, then clamping to
        // zero through the duration is applied.
        scrubPosition = (scrubPosition.plus(increment)).coerceIn(Duration.ZERO, duration)
        updateScrubbing(scrubPosition)

        seekEndTimer?.let { handler.stopTimer(it) }
        seekEndTimer = Runnable {
            scrubbing = false
            stopScrubbing(scrubPosition)
            seekEndTimer?.let { handler.stopTimer(it) }
            seekEndTimer = null
        }
        // For example, two forward taps of 10 s from 30 s within 500 ms commit a single seek to 50
        // s.
        handler.postDelayed(seekEndTimer!!, 500)
    }

    override fun addEventHandler(handler: EventHandler): EventHandler {
        return eventDispatcher.add(handler)
    }

    override fun removeEventHandler(handler: EventHandler) {
        eventDispatcher.remove(handler)
    }

    override fun addListener(listener: MediaPlayer.Listener) {
        // Registered both with the base player for raw media3 callbacks and with the dispatcher
        // for events.
        basePlayer.addListener(listener)
        eventDispatcher.add(listener)
    }

    override fun removeListener(listener: MediaPlayer.Listener) {
        basePlayer.removeListener(listener)
        eventDispatcher.remove(listener)
    }

    override fun addEventListener(listener: EventListener) {
        eventDispatcher.add(listener)
    }

    override fun removeEventListener(listener: EventListener) {
        eventDispatcher.remove(listener)
    }

    override fun suspendPlayback() {
        // Only a playing player is suspended; otherwise the flag stays clear, so resumePlayback
        // does nothing.
        if (!innerPlayer.isPlaying) {
            return
        }
        suspendedByApp = true
        innerPlayer.pause()
    }

    override fun resumePlayback() {
        if (!suspendedByApp) {
            return
        }
        suspendedByApp = false
        innerPlayer.play()
    }

    override val isScrubbing: Boolean
        get() = scrubStartTime != null

    override fun startScrubbing(position: Duration) {
        if (!isSeekable || scrubStartTime != null) {
            return
        }

        scrubStartTime = System.currentTimeMillis()
        // Playback is paused while scrubbing, and stopScrubbing resumes it only if this call
        // paused it.
        suspendPlayback()
        eventDispatcher.dispatchScrubStart(position)
    }

    override fun updateScrubbing(position: Duration) {
        if (scrubStartTime == null) {
            return
        }

        val now = System.currentTimeMillis()
        // For example, after a start at t, a move at t+300 ms only dispatches, while a move at
        // t+600 ms seeks and resets the reference time.
        if (now - scrubStartTime!! >= 500) {
            seekTo(position)
            scrubStartTime = now
        }
        eventDispatcher.dispatchScrubMove(position)
    }

    override fun stopScrubbing(position: Duration) {
        if (scrubStartTime == null) {
            return
        }

        // The final seek always lands on the stop position, whatever the throttle skipped.
        seekTo(position)
        resumePlayback()
        eventDispatcher.dispatchScrubStop(position)
        scrubStartTime = null
    }

    override fun prepare() {
        // Checks and defaults apply only when preparing from idle; a refusal records the error,
        // dispatches it and returns without preparing.
        if (basePlayer.playbackState == Player.STATE_IDLE) {
            if (!isCellularPlaybackAllowed()) {
                val error = NoCellularAccessException()
                cellularError = error
                eventDispatcher.dispatchError(error)
                return
            }
            cellularError = null
            if (defaultPlaybackRateOverride != null) {
                // Goes through the playbackRate setter, so the item's rate lock and the pitch
                // setting apply.
                playbackRate = defaultPlaybackRate
            }
            defaultMutedOverride?.let { muted = it }
        }
        basePlayer.prepare()
    }

    override fun release() {
        // All timers are cancelled before the player is released, so no tick runs against a
        // released player.
        positionTimer?.let { handler.stopTimer(it) }
        positionTimer = null
        seekBeginTimer?.let { handler.stopTimer(it) }
        seekBeginTimer = null
        seekHoldTimer?.let { handler.stopTimer(it) }
        seekHoldTimer = null
        seekEndTimer?.let { handler.stopTimer(it) }
        seekEndTimer = null
        eventDispatcher.removeAll()
        basePlayer.removeListener(componentListener)
        innerPlayer.release()
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    override fun getCurrentTracks(): Tracks {
        // Returns the listener's cache rather than asking the player.
        return currentTracks
    }

    override fun getCurrentCues(): CueGroup {
        return currentCues
    }

    override fun enterPictureInPicture(activity: Activity, rect: Rect?) {
        if (!allowsPictureInPicturePlayback || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val builder = PictureInPictureParams.Builder()
        // For example, 1920×1080 gives about 1.78 and sets the ratio, while 3000×1000 gives 3.0
        // and leaves the builder without one.
        val rational = Rational(innerPlayer.videoSize.width, innerPlayer.videoSize.height)
        // Picture-in-picture only accepts aspect ratios between 1:2.39 and 2.39:1
        if (rational.toFloat() <= 2.39 && rational.toFloat() >= 1 / 2.39) {
            builder.setAspectRatio(rational)
        }
        if (rect != null) {
            builder.setSourceRectHint(rect)
        }
        builder.setActions(pictureInPictureActions(activity))
        activity.enterPictureInPictureMode(builder.build())
    }

    override fun enterPictureInPicture(activity: Activity, view: View?) =
        enterPictureInPicture(activity, view?.run {
            // The view's visible area on screen is used as the source hint; a null view gives no
            // hint.
            Rect().apply { getGlobalVisibleRect(this) }
        })

    override fun pictureInPictureActions(activity: Activity): List<RemoteAction> {
        // The enum ordinal is the request code and its name is the intent action, so each action
        // gets its own broadcast; the title string is used for both the title and the content
        // description.
        fun createPipAction(activity: Activity, icon: Int, title: Int, action: PictureInPictureAction): RemoteAction =
            RemoteAction(
                Icon.createWithResource(activity, icon),
                activity.resources.getString(title),
                activity.resources.getString(title),
                PendingIntent.getBroadcast(
                    activity,
                    action.ordinal,
                    Intent(action.name),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

        return listOf(
            createPipAction(activity, R.drawable.ic_go_backward_10, R.string.rewind, PictureInPictureAction.SEEK_BACK),
            if (innerPlayer.isPlaying) {
                createPipAction(activity, R.drawable.pause, R.string.pause, PictureInPictureAction.PAUSE)
            } else {
                createPipAction(activity, R.drawable.play, R.string.play, PictureInPictureAction.PLAY)
            },
            createPipAction(activity, R.drawable.ic_go_forward_10, R.string.fast_forward, PictureInPictureAction.SEEK_FORWARD)
        )
    }

    override fun loadBookmark(completion: (Result<Duration>) -> Unit) {
        // With no current item, completion receives a failure.
        val uri = mediaItem?.uri ?: return completion(Result.failure(IllegalStateException("No current media item")))
        DrmAgent.shared.loadBookmark(uri, completion)
    }

    override val videoTracks: List<Track>
        get() = (this as Player).videoTracks

    override val audioTracks: List<Track>
        get() = (this as Player).audioTracks

    override val subtitleTracks: List<Track>
        get() = (this as Player).subtitleTracks

    override fun selectTrack(track: Track) {
        (this as Player).selectTrack(track)
    }

    override fun deselectTrack(track: Track) {
        (this as Player).deselectTrack(track)
    }

}
