/*
 * Wraps a Media3 Player to add an event-driven playback API: Duration-based properties,
 * hold-to-scrub seeking, repeat ranges, default mute and rate, a block on metered networks,
 * picture-in-picture and DRM-derived capture and watermark settings. Plain Player calls go to
 * innerPlayer. The added properties read and write basePlayer, the innermost player once nested
 * wrappers are unwrapped. A main-looper handler runs a 250 ms polling timer that refreshes
 * position, emits time updates and keeps playback inside repeatRange. Scrubbing shares
 * scrubPosition, scrubStartTime and three delayed runnables across beginSeekTo, endSeekTo and the
 * companion helpers. init registers the listener and network callback, and release undoes both.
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
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Size
import com.peldavo.nplayer.sdk.MediaPlayerImplListeners.ComponentListener
import com.peldavo.nplayer.sdk.MediaPlayerImplListeners.NetworkCallback
import com.peldavo.nplayer.sdk.extensions.activity
import com.peldavo.nplayer.sdk.extensions.audioTracks
import com.peldavo.nplayer.sdk.extensions.deviceVolume
import com.peldavo.nplayer.sdk.extensions.disablePlaybackRate
import com.peldavo.nplayer.sdk.extensions.seekable
import com.peldavo.nplayer.sdk.extensions.subtitleTracks
import com.peldavo.nplayer.sdk.extensions.uri
import com.peldavo.nplayer.sdk.extensions.videoTracks
import com.peldavo.nplayer.sdk.extensions.deselectTrack
import com.peldavo.nplayer.sdk.extensions.selectTrack
import com.peldavo.nplayer.sdk.extensions.stopTimer
import com.peldavo.nplayer.sdk.extensions.scheduleTimer
import com.peldavo.nplayer.sdk.utils.TimeRange
import com.peldavo.nplayer.sdk.utils.TimeRanges
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * Implements both the SDK MediaPlayer and Media3 Player, so it can be passed to Media3 components
 * and can also wrap another MediaPlayerImpl.
 */
public class MediaPlayerImpl(
    private val innerPlayer: Player,
    internal val context: Context?,
) : MediaPlayer, Player {

    /**
     * Unwraps one level, and the inner wrapper already unwrapped its own, so a chain A(B(exo))
     * gives exo. Calls made on basePlayer skip the inner wrappers' overrides, including their
     * isSeekable and playback-rate checks.
     */
    internal val basePlayer: Player = (innerPlayer as? MediaPlayerImpl)?.basePlayer ?: innerPlayer

    /**
     * Registered in init and removed in release.
     */
    private val componentListener = ComponentListener(this)
    /**
     * Every timer here (position polling, scrub hold detection, scrub stepping, delayed scrub
     * stop) posts to the main looper, so these callbacks run on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Set by startPositionTimer and cancelled in release.
     */
    internal var positionTimer: Runnable? = null

    /**
     * Null when context is null or the service is missing; the metered-network check in prepare
     * then never fires and no network callback is registered.
     */
    internal val connectivityManager =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val networkCallback = NetworkCallback(this)

    /**
     * Captured from innerPlayer at construction; currentSrc, isSeekable, the playback-rate lock
     * and the DRM lookups all read it.
     */
    internal var currentMediaItem: MediaItem? = innerPlayer.currentMediaItem

    /**
     * Last position seen by pollPosition, or null while the player reports C.TIME_UNSET;
     * beginSeekTo starts a scrub session only when this is non-null.
     */
    internal var position: Duration? =
        if (innerPlayer.currentPosition != C.TIME_UNSET){
            Duration.ofMillis(innerPlayer.currentPosition)
        }else{
            null
        }

    internal var currentDuration: Duration? =
        if (innerPlayer.duration != C.TIME_UNSET){
            Duration.ofMillis(innerPlayer.duration)
        }else{
            null
        }

    override var allowsPictureInPicturePlayback: Boolean = true
        get() {
            // Picture-in-picture needs API 26 (O) or later, and a false flag short-circuits before
            // the player is queried.
            if (!field || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return false
            }

            // Requires at least one video track and non-zero width and height. Because
            // enterPictureInPicture checks this property first, the Rational it builds never has a
            // zero denominator.
            return (this as Player).videoTracks.isNotEmpty() && innerPlayer.videoSize.width != 0 && innerPlayer.videoSize.height != 0

        }

    /**
     * Read only by prepare, and only while the player is idle.
     */
    override var allowsCellularAccess: Boolean = true

    override var autoplay: Boolean = true

    override val buffered: TimeRanges
        get() {
            // Always one range: from the current position for totalBufferedDuration (ms), ending at
            // bufferedPosition (ms).
            val start = Duration.ofMillis(basePlayer.bufferedPosition - basePlayer.totalBufferedDuration)
            val end = Duration.ofMillis(basePlayer.totalBufferedDuration)
            val range = TimeRange(start, end)
            return TimeRanges(arrayListOf(range))
        }

    override val currentSrc: Uri?
        get() {
            return currentMediaItem?.uri
        }

    override var currentTime: Duration
        get() {
            return Duration.ofMillis(basePlayer.currentPosition)
        }
        set(value) {
            // Goes through seekTo(Long), so the assignment is silently dropped when isSeekable is
            // false.
            seekTo(value.toMillis())
        }

    /**
     * Null means never set; prepare applies it only when non-null, and the getter reports false in
     * that case.
     */
    private var storedDefaultMuted: Boolean? = null

    override var defaultMuted: Boolean
        get() {
            return storedDefaultMuted == true
        }
        set(value) {
            storedDefaultMuted = value
        }

    /**
     * Null means never set; the getter falls back to 1.0 and prepare pushes it through
     * playbackRate only when set.
     */
    private var storedDefaultPlaybackRate: Float? = null

    override var defaultPlaybackRate: Float
        get() {
            return storedDefaultPlaybackRate ?: 1.0f
        }
        set(value) {
            storedDefaultPlaybackRate = value
        }

    override val duration: Duration
        get() {
            val currentDuration = basePlayer.duration
            // Unknown duration becomes zero. Scrub clamping uses this as its upper bound, so with
            // an unknown duration every scrub target clamps to zero.
            return if (currentDuration != C.TIME_UNSET) {
                Duration.ofMillis(currentDuration)
            } else {
                Duration.ofMillis(0)
            }
        }

    override val ended: Boolean
        get() {
            return this.basePlayer.playbackState == Player.STATE_ENDED
        }

    override val error: PlaybackException?
        get() {
            // A metered-network block recorded by prepare or the network callback takes precedence
            // over the player's own error until a later prepare from idle passes the check.
            return cellularError ?: this.basePlayer.playerError
        }

    /**
     * Routes Player-interface callers through the same precedence as error.
     */
    override fun getPlayerError(): PlaybackException? {
        return error
    }

    override var loop: Boolean
        get() {
            // Any mode other than off counts as looping, so REPEAT_MODE_ALL reads true. An active
            // repeatRange forces REPEAT_MODE_ONE, so loop also reads true then.
            return basePlayer.repeatMode != Player.REPEAT_MODE_OFF
        }
        set(value) {
            // Setting true always picks REPEAT_MODE_ONE, never REPEAT_MODE_ALL.
            basePlayer.repeatMode = if (value) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }

    override val mediaItems: List<MediaItem>
        get() {
            // Builds a fresh list on every read by indexing 0 until mediaItemCount.
            return (0 until basePlayer.mediaItemCount).map { basePlayer.getMediaItemAt(it) }
        }

    override var muted: Boolean = false
        set(value) {
            val wasMuted = field
            field = value
            if (value) {
                // Remember the volume so it can be restored on unmute
                if (!wasMuted) volumeBeforeMute = basePlayer.volume
                basePlayer.volume = 0.0f
                return
            }
            // Unmuting restores the saved volume rather than a fixed 1.0.
            basePlayer.volume = volumeBeforeMute
        }

    /**
     * Starts at the construction-time volume, so an unmute with no earlier mute restores that
     * value.
     */
    private var volumeBeforeMute: Float = innerPlayer.volume

    override val paused: Boolean
        get() {
            // Playing means playWhenReady is set and the state is buffering or ready. With
            // playWhenReady true in STATE_ENDED, paused is still true.
            return !(basePlayer.playWhenReady
                    && basePlayer.playbackState != Player.STATE_IDLE
                    && basePlayer.playbackState != Player.STATE_ENDED)
        }

    override var playbackRate: Float
        get() {
            return basePlayer.playbackParameters.speed
        }
        set(value) {
            // A media item flagged by getDisablePlaybackRate locks the rate, and the assignment is
            // dropped without any event.
            if (currentMediaItem?.disablePlaybackRate == true) {
                return
            }

            // Pitch follows preservesPitch: rate 2.0 with preservation gives pitch 1.0, and
            // without it gives pitch 2.0, so the audio shifts up with speed.
            basePlayer.playbackParameters = PlaybackParameters(
                value,
                if (preservesPitch) 1.0f else value
            )
        }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        // Applies the same per-item rate lock to the Player-interface setter, passing the caller's
        // parameters unchanged otherwise.
        if (currentMediaItem?.disablePlaybackRate == true) {
            return
        }

        basePlayer.playbackParameters = playbackParameters
    }

    override var preservesPitch: Boolean = true
        set(value) {
            // Re-applies the current speed at once with the new pitch rule. Speed 1.5 with value
            // false gives pitch 1.5. This setter does not consult the per-item rate lock.
            val speed = this.basePlayer.playbackParameters.speed
            val pitch = if (value) {
                1.0f
            } else {
                speed
            }

            basePlayer.playbackParameters = PlaybackParameters(
                speed,
                pitch
            )
            field = value
        }

    /**
     * Repeat mode in effect before a repeat range was applied; non-null from the first range until
     * the range is cleared.
     */
    private var savedRepeatMode: Int? = null

    override var repeatRange: MediaPlayer.RepeatRange? = null
        set(value) {
            // Assigning the current value is a no-op and dispatches no event.
            if (value == field) { return }

            if (value != null) {
                // Switching straight from one range to another keeps the mode saved before the
                // first range, so clearing later restores the original mode.
                if (savedRepeatMode == null) {
                    savedRepeatMode = innerPlayer.repeatMode
                    // REPEAT_MODE_ONE makes the player loop the item instead of ending, and
                    // pollPosition pulls playback back into the range.
                    innerPlayer.repeatMode = Player.REPEAT_MODE_ONE
                }
            } else {
                // Clearing restores the saved mode only when one was saved, then forgets it.
                savedRepeatMode?.let { repeatMode ->
                    innerPlayer.repeatMode = repeatMode
                    savedRepeatMode = null
                }
            }
            field = value
            // Dispatched after the field is assigned, so handlers that read repeatRange see the
            // new value.
            eventDispatcher.dispatchRepeatRangeChange(value)
        }

    private var seekBackIncrementOverride: Duration? = null

    override var seekBackIncrement: Duration
        get() {
            // An explicit override wins; otherwise the wrapped player's configured increment in ms
            // is used.
            seekBackIncrementOverride?.let {
                return it
            }

            return Duration.ofMillis(basePlayer.seekBackIncrement)
        }
        set(value) {
            seekBackIncrementOverride = value
        }

    private var seekForwardIncrementOverride: Duration? = null

    override var seekForwardIncrement: Duration
        get() {
            // Same precedence as seekBackIncrement: override first, then basePlayer's value.
            seekForwardIncrementOverride?.let {
                return it
            }

            return Duration.ofMillis(basePlayer.seekForwardIncrement)
        }
        set(value) {
            seekForwardIncrementOverride = value
        }

    internal var isSeeking = false

    override val seeking: Boolean
        get() {
            return isSeeking
        }

    override var deviceVolume: Float
        get() {
            val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Reports 0.0 when there is no context or no AudioManager; the setter then does
            // nothing.
            return audioManager?.deviceVolume ?: 0.0f
        }
        set(value) {
            val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManager?.deviceVolume = value
        }

    override fun getScreenBrightness(): Float {
        val activity = context?.activity()
        val layoutParams = activity?.window?.attributes

        // A negative window brightness means no per-window override is set, so it and a missing
        // activity both fall back to 0.5.
        layoutParams?.screenBrightness?.let {
            if (it >= 0.0f) {
                return it
            }
        }

        return 0.5f
    }

    override fun setScreenBrightness(value: Float) {
        val activity = context?.activity()
        val layoutParams = activity?.window?.attributes
        layoutParams?.let {
            // Edits the window's LayoutParams in place; the change only applies once they are
            // assigned back to the window below.
            it.screenBrightness = value

            val activityKW = context?.activity()

            // Assigning attributes makes the window re-apply them. The event is dispatched only
            // when an activity window was found.
            activityKW?.window?.attributes = it
            eventDispatcher.dispatchScreenBrightnessChange(value)
        }
    }

    override val isSeekable: Boolean
        get() {
            // Without a current media item nothing is seekable. This gates seekTo(Long),
            // seekTo(Duration) without force, startScrubbing, beginSeekTo and endSeekTo.
            val currentMediaItem = currentMediaItem ?: return false
            // Requires both the player's seek command and the item's own seekable flag.
            return this.innerPlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                    && currentMediaItem.seekable
        }

    override fun getCurrentWatermarkSettings(): WatermarkSettings? {
        val uri = currentMediaItem?.uri ?: return null
        // Null when there is no current item or DRM has no session settings for its URI.
        val settings = DrmAgent.shared.getSessionSettings(uri) ?: return null
        return settings.watermark
    }

    /**
     * Explicit override set by setCaptureAllowed; once set it cannot be reset to null, so DRM
     * settings are no longer consulted.
     */
    private var captureAllowed: Boolean? = null

    override fun isCaptureAllowed(): Boolean {
        if (captureAllowed != null) {
            return captureAllowed!!
        }

        return try {

            // Without a current item capture is allowed; with an item but no DRM session, or when
            // the lookup throws, it is refused.
            val uri = currentMediaItem?.uri ?: return true

            val settings = DrmAgent.shared.getSessionSettings(uri) ?: return false

            settings.captureAllowed
        } catch (e: Exception) {
            false
        }
    }

    override fun setCaptureAllowed(value: Boolean) {
        captureAllowed = value
    }

    override fun getSeekBackIncrement(): Long {
        return seekBackIncrement.toMillis()
    }

    override fun getSeekForwardIncrement(): Long {
        return seekForwardIncrement.toMillis()
    }

    override fun fastSeek(to: Duration) {
        // Bypasses the isSeekable gate and goes straight to the wrapped player.
        return basePlayer.seekTo(to.toMillis())
    }

    override fun load(mediaItems: List<MediaItem>) {
        basePlayer.setMediaItems(mediaItems)
        // Goes through this class's prepare, so the metered-network block and the default mute and
        // rate apply to the new list.
        prepare()
    }

    override fun seekBack(increment: Duration) {
        // The target can be negative, e.g. at 3000 ms with a 10 s increment it is -7000 ms. The
        // result passes through the isSeekable gate in seekTo(Long).
        seekTo(basePlayer.currentPosition - increment.toMillis())
    }

    override fun seekForward(increment: Duration) {
        seekTo(basePlayer.currentPosition + increment.toMillis())
    }

    override fun seekTo(position: Duration, force: Boolean) {
        // force skips only the seekability check; the position is passed on unclamped.
        if (!force && !isSeekable) {
            return
        }

        return basePlayer.seekTo(position.toMillis())
    }

    /**
     * Delayed runnable that turns a press into a hold after 500 ms.
     */
    var pendingSeekStart: Runnable? = null
    /**
     * Repeating step runnable while a hold is active; endSeekTo treats non-null as the hold case.
     */
    var scrubStepTimer: Runnable? = null
    /**
     * Delayed runnable that ends a tap-driven scrub session 500 ms after the last tap.
     */
    var pendingScrubStop: Runnable? = null
    /**
     * True while beginSeekTo has opened a scrub session that has not yet been stopped.
     */
    var scrubStarted = false
    /**
     * Scrub target accumulated by taps and steps, and used as the final seek position.
     */
    var scrubPosition: Duration = Duration.ZERO

    override fun seekBack() {
        seekBack(seekBackIncrement)
    }

    override fun seekForward() {
        seekForward(seekForwardIncrement)
    }

    override fun seekTo(value: Long) {
        if (!isSeekable) {
            return
        }

        return basePlayer.seekTo(value)
    }

    override fun seekTo(direction: MediaPlayer.SeekDirection) {
        // A tap: endSeekTo cancels the hold timer that beginSeekTo just posted, so the position
        // moves by one increment and the session closes 500 ms later.
        beginSeekTo(direction)
        endSeekTo(direction)
    }

    override fun beginSeekTo(direction: MediaPlayer.SeekDirection) {
        if (!isSeekable) {
            return
        }

        // Uses the last polled position, not a live query. When it is still null no session
        // starts, so a later tap only moves scrubPosition and never seeks.
        val position = this.position
        if (position != null && !scrubStarted) {
            scrubStarted = true
            scrubPosition = position
            startScrubbing(position)
        }

        // Cancelling the pending stop lets taps within 500 ms of each other stay in one session
        // and add up. Three forward taps with a 10 s increment from 30 s reach 60 s.
        this.pendingScrubStop?.let { handler.stopTimer(it) }
        this.pendingScrubStop = null

        this.pendingSeekStart?.let { handler.stopTimer(it) }
        this.pendingSeekStart = Runnable {
            startScrubTimer(this, direction)
        }

        // If the press lasts 500 ms before endSeekTo, startScrubTimer switches to continuous
        // stepping.
        handler.postDelayed(pendingSeekStart!!, 500)
    }

    override fun endSeekTo(direction: MediaPlayer.SeekDirection) {
        if (!isSeekable) {
            return
        }

        pendingSeekStart?.let { handler.stopTimer(it) }
        pendingSeekStart = null
        // A hold that reached stepping ends at once, at the position the steps reached, with no
        // extra increment.
        if (scrubStepTimer != null) {
            scrubStarted = false
            stopScrubbing(scrubPosition)
            scrubStepTimer?.let { handler.stopTimer(it) }
            scrubStepTimer = null
            return
        }

        // Back uses the negated back increment, forward uses the forward increment.
        val increment = if (direction == MediaPlayer.SeekDirection.Back) {
            Duration.ZERO.minus(seekBackIncrement)
        } else {
            seekForwardIncrement
        }

        // Clamped to [0, duration]: from 30 s with a 10 s increment and 35 s duration the target
        // is 35 s, and from 4 s back by 10 s it is 0.
        val newPosition = scrubPosition.plus(increment).coerceIn(Duration.ZERO, duration)
        scrubPosition = newPosition
        updateScrubbing(newPosition)

        pendingScrubStop?.let { handler.stopTimer(it) }
        // The stop runs only if no new tap arrives within 500 ms; a new beginSeekTo cancels it.
        pendingScrubStop = Runnable {
            scrubStarted = false
            stopScrubbing(scrubPosition)
            pendingScrubStop?.let { handler.stopTimer(it) }
            pendingScrubStop = null
        }

        handler.postDelayed(pendingScrubStop!!, 500)
    }

    internal val eventDispatcher = EventDispatcher()

    override fun addEventHandler(handler: EventHandler): EventHandler {
        return this.eventDispatcher.add(handler)
    }

    override fun removeEventHandler(handler: EventHandler) {
        this.eventDispatcher.remove(handler)
    }

    /**
     * A MediaPlayer.Listener gets both Media3 callbacks from basePlayer and SDK events from the
     * dispatcher; removeListener undoes both.
     */
    override fun addListener(listener: MediaPlayer.Listener) {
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

    /**
     * Set only when suspendPlayback itself paused playback, so resumePlayback never starts media
     * the user had paused.
     */
    private var suspendedByUs = false

    override fun suspendPlayback() {
        // Already paused, e.g. before a scrub starts, means nothing to suspend; the flag stays
        // false and the scrub end leaves playback paused.
        if (!this.innerPlayer.isPlaying) {
            return
        }

        this.suspendedByUs = true
        this.innerPlayer.pause()
    }

    override fun resumePlayback() {
        if (!this.suspendedByUs) {
            return
        }

        this.suspendedByUs = false
        this.innerPlayer.play()
    }

    /**
     * Doubles as the scrubbing flag (non-null) and the time of the last applied scrub seek, used
     * for throttling.
     */
    private var scrubStartTime: Long? = null
    override val isScrubbing: Boolean
        get() = this.scrubStartTime != null

    override fun startScrubbing(position: Duration) {
        if (!isSeekable || this.isScrubbing) {
            return
        }

        this.scrubStartTime = System.currentTimeMillis()
        // Playback pauses during a scrub and resumes in stopScrubbing only if this call paused it.
        suspendPlayback()
        this.eventDispatcher.dispatchScrubStart(position)
    }

    override fun updateScrubbing(position: Duration) {
        // We ignore the request if we aren't scrubbing
        if (!this.isScrubbing) {
            return
        }

        val currentTime = System.currentTimeMillis()
        val oldTime = this.scrubStartTime ?: return
        // Actual seeks are throttled to one per 500 ms while events fire on every call. A move 300
        // ms after the start only dispatches, and one at 600 ms seeks and restarts the clock.
        if (currentTime - oldTime >= 500) {
            seekTo(position)
            this.scrubStartTime = currentTime
        }

        this.eventDispatcher.dispatchScrubMove(position)
    }

    override fun stopScrubbing(position: Duration) {
        // We ignore the request if we aren't scrubbing
        if (!this.isScrubbing) {
            return
        }

        // The final seek ignores the throttle so playback lands exactly on the last scrub target.
        seekTo(position)

        resumePlayback()
        this.eventDispatcher.dispatchScrubStop(position)
        // Cleared last, so the guard above still sees a scrub in progress until the stop event has
        // been dispatched.
        this.scrubStartTime = null
    }

    override fun prepare() {
        // The setup below runs only from the idle state; preparing an already-prepared player just
        // forwards the call.
        if (this.basePlayer.playbackState == Player.STATE_IDLE) {
            // Blocks http and https sources when the active network is metered and cellular access
            // is disallowed. Local or other schemes pass, and a null manager or source skips the
            // block.
            if ((this.connectivityManager?.isActiveNetworkMetered == true) && !allowsCellularAccess && currentSrc?.scheme in arrayOf("https", "http")) {
                val noCellularError = NoCellularAccessException()
                this.cellularError = noCellularError
                this.eventDispatcher.dispatchError(noCellularError)
                // Returns before basePlayer.prepare(), so the player stays idle and only the
                // dispatched error and the error property report why.
                return
            }
            this.cellularError = null

            if (this.storedDefaultPlaybackRate != null) {
                // Assigned through playbackRate, so the per-item rate lock and the pitch rule
                // apply to the default too.
                this.playbackRate = this.defaultPlaybackRate
            }

            val defaultMuted = this.storedDefaultMuted
            if (defaultMuted != null) {
                // Assigned through muted, so the current volume is saved for a later unmute.
                this.muted = defaultMuted
            }
        }

        this.basePlayer.prepare()
    }

    private var released = false
    override fun release() {
        // Repeated calls are no-ops, so the network callback is never unregistered twice.
        if (released) {
            return
        }
        released = true

        // Polling stops first so no time updates or repeat-range seeks run against a released
        // player.
        positionTimer?.let { handler.stopTimer(it) }
        positionTimer = null
        pendingSeekStart?.let { handler.stopTimer(it) }
        pendingSeekStart = null
        scrubStepTimer?.let { handler.stopTimer(it) }
        scrubStepTimer = null
        pendingScrubStop?.let { handler.stopTimer(it) }
        pendingScrubStop = null

        // Handlers are dropped before the player is released, so teardown events are not
        // forwarded.
        this.eventDispatcher.removeAll()
        this.basePlayer.removeListener(componentListener)
        // A failing release is only logged, so the network callback below is still unregistered.
        try {
            this.innerPlayer.release()
        } catch (t: Throwable) {
            Log.w(TAG, "innerPlayer.release() failed", t)
        }
        // connectivityManager is non-null only when init registered the callback, so the
        // unregister pairs with that registration.
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Start from the wrapped player's current values; getCurrentTracks and getCurrentCues return
     * these stored values instead of querying the player.
     */
    internal var tracks: Tracks = innerPlayer.currentTracks

    internal var cues: CueGroup = innerPlayer.currentCues

    override fun getCurrentTracks(): Tracks {
        return tracks
    }

    override fun getCurrentCues(): CueGroup {
        return cues
    }

    override fun enterPictureInPicture(activity: Activity, rect: Rect?) {
        if (!allowsPictureInPicturePlayback || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val builder = PictureInPictureParams.Builder()

        // Non-zero dimensions are guaranteed by the allowsPictureInPicturePlayback check above.
        val aspectRatio = Rational(innerPlayer.videoSize.width, innerPlayer.videoSize.height)

        // PiP only accepts aspect ratios between 1/2.39 and 2.39
        if (aspectRatio.toFloat() <= 2.39 && aspectRatio.toFloat() >= 0.41841004184100417) {
            builder.setAspectRatio(aspectRatio)
        }

        rect?.let {
            builder.setSourceRectHint(it)
        }

        // Actions reflect the play state at this moment and are not refreshed by this method
        // later.
        builder.setActions(pictureInPictureActions(activity))
        activity.enterPictureInPictureMode(builder.build())
    }

    override fun enterPictureInPicture(activity: Activity, view: View?) {
        // A null view gives no source-rect hint; otherwise the view's visible bounds in window
        // coordinates are used.
        val rect = view?.let {
            val rect = Rect()
            it.getGlobalVisibleRect(rect)
            rect
        }

        enterPictureInPicture(activity, rect)
    }

    override fun pictureInPictureActions(activity: Activity): List<RemoteAction> {
        // Fixed order: rewind, play or pause, fast forward. The middle button depends on isPlaying
        // when this is called.
        val actions = listOf(
            createPipAction(
                activity,
                icon = R.drawable.backward_circle,
                title = R.string.rewind,
                action = PictureInPictureAction.SEEK_BACK
            ),
            if (innerPlayer.isPlaying) {
                createPipAction(
                    activity,
                    icon = R.drawable.pause_circle,
                    title = R.string.pause,
                    action = PictureInPictureAction.PAUSE
                )
            }
            else {
                createPipAction(
                    activity,
                    icon = R.drawable.play_circle,
                    title = R.string.play,
                    action = PictureInPictureAction.PLAY
                )
            },
            createPipAction(
                activity,
                icon = R.drawable.forward_circle,
                title = R.string.fast_forward,
                action = PictureInPictureAction.SEEK_FORWARD
            ),
        )

        return actions
    }

    override fun loadBookmark(completion: (Result<Bookmark?>) -> Unit) {
        // With no current item completion receives a null bookmark.
        val uri = currentMediaItem?.uri ?: return completion(Result.success(null))
        DrmAgent.shared.loadBookmark(uri, completion)
    }

    // region - Track Helpers
    override fun getVideoTracks(): List<Track> {
        // The cast makes Kotlin pick the Player extension instead of this member of the same name,
        // which would otherwise call itself forever.
        return (this as Player).videoTracks
    }

    override fun getAudioTracks(): List<Track> {
        return (this as Player).audioTracks
    }

    override fun getSubtitleTracks(): List<Track> {
        return (this as Player).subtitleTracks
    }

    override fun selectTrack(track: Track) {
        return (this as Player).selectTrack(track)
    }

    override fun deselectTrack(track: Track) {
        return (this as Player).deselectTrack(track)
    }
    // endregion

    // Player methods forwarded to innerPlayer
    // region - Player override

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        // These forwarders use innerPlayer, not basePlayer, so a wrapped MediaPlayerImpl's
        // overrides still apply. This overload is not gated by isSeekable.
        innerPlayer.seekTo(mediaItemIndex, positionMs)
    }

    override fun addListener(listener: Player.Listener) {
        // Plain Player listeners go only to innerPlayer and receive no SDK events; a
        // MediaPlayer.Listener resolves to the more specific overload above.
        innerPlayer.addListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        innerPlayer.removeListener(listener)
    }

    override fun getApplicationLooper(): Looper {
        return innerPlayer.getApplicationLooper()
    }

    override fun setMediaItems(mediaItems: List<MediaItem>) {
        innerPlayer.setMediaItems(mediaItems)
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, resetPosition: Boolean) {
        innerPlayer.setMediaItems(mediaItems, resetPosition)
    }

    override fun setMediaItems(
        mediaItems: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ) {
        innerPlayer.setMediaItems(mediaItems, startIndex, startPositionMs)
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        innerPlayer.setMediaItem(mediaItem)
    }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        innerPlayer.setMediaItem(mediaItem, startPositionMs)
    }

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        innerPlayer.setMediaItem(mediaItem, resetPosition)
    }

    override fun addMediaItem(mediaItem: MediaItem) {
        innerPlayer.addMediaItem(mediaItem)
    }

    override fun addMediaItem(index: Int, mediaItem: MediaItem) {
        innerPlayer.addMediaItem(index, mediaItem)
    }

    override fun addMediaItems(mediaItems: List<MediaItem>) {
        innerPlayer.addMediaItems(mediaItems)
    }

    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) {
        innerPlayer.addMediaItems(index, mediaItems)
    }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) {
        innerPlayer.moveMediaItem(currentIndex, newIndex)
    }

    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) {
        innerPlayer.moveMediaItems(fromIndex, toIndex, newIndex)
    }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        innerPlayer.replaceMediaItem(index, mediaItem)
    }

    override fun replaceMediaItems(fromIndex: Int, toIndex: Int, mediaItems: List<MediaItem>) {
        innerPlayer.replaceMediaItems(fromIndex, toIndex, mediaItems)
    }

    override fun removeMediaItem(index: Int) {
        innerPlayer.removeMediaItem(index)
    }

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        innerPlayer.removeMediaItems(fromIndex, toIndex)
    }

    override fun clearMediaItems() {
        innerPlayer.clearMediaItems()
    }

    override fun isCommandAvailable(command: Int): Boolean {
        return innerPlayer.isCommandAvailable(command)
    }

    override fun canAdvertiseSession(): Boolean {
        return innerPlayer.canAdvertiseSession()
    }

    override fun getAvailableCommands(): Player.Commands {
        return innerPlayer.getAvailableCommands()
    }

    override fun getPlaybackState(): Int {
        return innerPlayer.getPlaybackState()
    }

    override fun getPlaybackSuppressionReason(): Int {
        return innerPlayer.getPlaybackSuppressionReason()
    }

    override fun isPlaying(): Boolean {
        return innerPlayer.isPlaying()
    }

    override fun play() {
        innerPlayer.play()
    }

    override fun pause() {
        innerPlayer.pause()
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        innerPlayer.setPlayWhenReady(playWhenReady)
    }

    override fun getPlayWhenReady(): Boolean {
        return innerPlayer.getPlayWhenReady()
    }

    override fun setRepeatMode(repeatMode: Int) {
        innerPlayer.setRepeatMode(repeatMode)
    }

    override fun getRepeatMode(): Int {
        return innerPlayer.getRepeatMode()
    }

    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) {
        innerPlayer.setShuffleModeEnabled(shuffleModeEnabled)
    }

    override fun getShuffleModeEnabled(): Boolean {
        return innerPlayer.getShuffleModeEnabled()
    }

    override fun isLoading(): Boolean {
        return innerPlayer.isLoading()
    }

    override fun seekToDefaultPosition() {
        innerPlayer.seekToDefaultPosition()
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        innerPlayer.seekToDefaultPosition(mediaItemIndex)
    }

    override fun hasPreviousMediaItem(): Boolean {
        return innerPlayer.hasPreviousMediaItem()
    }

    override fun seekToPreviousMediaItem() {
        innerPlayer.seekToPreviousMediaItem()
    }

    override fun getMaxSeekToPreviousPosition(): Long {
        return innerPlayer.getMaxSeekToPreviousPosition()
    }

    override fun seekToPrevious() {
        innerPlayer.seekToPrevious()
    }

    override fun hasNextMediaItem(): Boolean {
        return innerPlayer.hasNextMediaItem()
    }

    override fun seekToNextMediaItem() {
        innerPlayer.seekToNextMediaItem()
    }

    override fun seekToNext() {
        innerPlayer.seekToNext()
    }

    override fun setPlaybackSpeed(speed: Float) {
        innerPlayer.setPlaybackSpeed(speed)
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return innerPlayer.getPlaybackParameters()
    }

    override fun stop() {
        innerPlayer.stop()
    }

    override fun getTrackSelectionParameters(): TrackSelectionParameters {
        return innerPlayer.getTrackSelectionParameters()
    }

    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) {
        innerPlayer.setTrackSelectionParameters(parameters)
    }

    override fun getMediaMetadata(): MediaMetadata {
        return innerPlayer.getMediaMetadata()
    }

    override fun getPlaylistMetadata(): MediaMetadata {
        return innerPlayer.getPlaylistMetadata()
    }

    override fun setPlaylistMetadata(mediaMetadata: MediaMetadata) {
        innerPlayer.setPlaylistMetadata(mediaMetadata)
    }

    override fun getCurrentManifest(): Any? {
        return innerPlayer.getCurrentManifest()
    }

    override fun getCurrentTimeline(): Timeline {
        return innerPlayer.getCurrentTimeline()
    }

    override fun getCurrentPeriodIndex(): Int {
        return innerPlayer.getCurrentPeriodIndex()
    }

    override fun getCurrentWindowIndex(): Int {
        return innerPlayer.getCurrentWindowIndex()
    }

    override fun getCurrentMediaItemIndex(): Int {
        return innerPlayer.getCurrentMediaItemIndex()
    }

    override fun getNextWindowIndex(): Int {
        return innerPlayer.getNextWindowIndex()
    }

    override fun getNextMediaItemIndex(): Int {
        return innerPlayer.getNextMediaItemIndex()
    }

    override fun getPreviousWindowIndex(): Int {
        return innerPlayer.getPreviousWindowIndex()
    }

    override fun getPreviousMediaItemIndex(): Int {
        return innerPlayer.getPreviousMediaItemIndex()
    }

    override fun getCurrentMediaItem(): MediaItem? {
        return innerPlayer.getCurrentMediaItem()
    }

    override fun getMediaItemCount(): Int {
        return innerPlayer.getMediaItemCount()
    }

    override fun getMediaItemAt(index: Int): MediaItem {
        return innerPlayer.getMediaItemAt(index)
    }

    override fun getDuration(): Long {
        return innerPlayer.getDuration()
    }

    override fun getCurrentPosition(): Long {
        return innerPlayer.getCurrentPosition()
    }

    override fun getBufferedPosition(): Long {
        return innerPlayer.getBufferedPosition()
    }

    override fun getBufferedPercentage(): Int {
        return innerPlayer.getBufferedPercentage()
    }

    override fun getTotalBufferedDuration(): Long {
        return innerPlayer.getTotalBufferedDuration()
    }

    override fun isCurrentWindowDynamic(): Boolean {
        return innerPlayer.isCurrentWindowDynamic()
    }

    override fun isCurrentMediaItemDynamic(): Boolean {
        return innerPlayer.isCurrentMediaItemDynamic()
    }

    override fun isCurrentWindowLive(): Boolean {
        return innerPlayer.isCurrentWindowLive()
    }

    override fun isCurrentMediaItemLive(): Boolean {
        return innerPlayer.isCurrentMediaItemLive()
    }

    override fun getCurrentLiveOffset(): Long {
        return innerPlayer.getCurrentLiveOffset()
    }

    override fun isCurrentWindowSeekable(): Boolean {
        return innerPlayer.isCurrentWindowSeekable()
    }

    override fun isCurrentMediaItemSeekable(): Boolean {
        return innerPlayer.isCurrentMediaItemSeekable()
    }

    override fun isPlayingAd(): Boolean {
        return innerPlayer.isPlayingAd()
    }

    override fun getCurrentAdGroupIndex(): Int {
        return innerPlayer.getCurrentAdGroupIndex()
    }

    override fun getCurrentAdIndexInAdGroup(): Int {
        return innerPlayer.getCurrentAdIndexInAdGroup()
    }

    override fun getContentDuration(): Long {
        return innerPlayer.getContentDuration()
    }

    override fun getContentPosition(): Long {
        return innerPlayer.getContentPosition()
    }

    override fun getContentBufferedPosition(): Long {
        return innerPlayer.getContentBufferedPosition()
    }

    override fun getAudioAttributes(): AudioAttributes {
        return innerPlayer.getAudioAttributes()
    }

    override fun setVolume(volume: Float) {
        // Does not update muted or the saved unmute volume.
        innerPlayer.setVolume(volume)
    }

    override fun getVolume(): Float {
        return innerPlayer.getVolume()
    }

    override fun mute() {
        // The Player mute and unmute calls bypass the muted property and its saved volume.
        innerPlayer.mute()
    }

    override fun unmute() {
        innerPlayer.unmute()
    }

    override fun clearVideoSurface() {
        innerPlayer.clearVideoSurface()
    }

    override fun clearVideoSurface(surface: Surface?) {
        innerPlayer.clearVideoSurface(surface)
    }

    override fun setVideoSurface(surface: Surface?) {
        innerPlayer.setVideoSurface(surface)
    }

    override fun setVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        innerPlayer.setVideoSurfaceHolder(surfaceHolder)
    }

    override fun clearVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        innerPlayer.clearVideoSurfaceHolder(surfaceHolder)
    }

    override fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        innerPlayer.setVideoSurfaceView(surfaceView)
    }

    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) {
        innerPlayer.clearVideoSurfaceView(surfaceView)
    }

    override fun setVideoTextureView(textureView: TextureView?) {
        innerPlayer.setVideoTextureView(textureView)
    }

    override fun clearVideoTextureView(textureView: TextureView?) {
        innerPlayer.clearVideoTextureView(textureView)
    }

    override fun getVideoSize(): VideoSize {
        return innerPlayer.getVideoSize()
    }

    override fun getSurfaceSize(): Size {
        return innerPlayer.getSurfaceSize()
    }

    override fun getDeviceInfo(): DeviceInfo {
        return innerPlayer.getDeviceInfo()
    }

    override fun getDeviceVolume(): Int {
        return innerPlayer.getDeviceVolume()
    }

    override fun isDeviceMuted(): Boolean {
        return innerPlayer.isDeviceMuted()
    }

    override fun setDeviceVolume(volume: Int) {
        innerPlayer.setDeviceVolume(volume)
    }

    override fun setDeviceVolume(volume: Int, flags: Int) {
        innerPlayer.setDeviceVolume(volume, flags)
    }

    override fun increaseDeviceVolume() {
        innerPlayer.increaseDeviceVolume()
    }

    override fun increaseDeviceVolume(flags: Int) {
        innerPlayer.increaseDeviceVolume(flags)
    }

    override fun decreaseDeviceVolume() {
        innerPlayer.decreaseDeviceVolume()
    }

    override fun decreaseDeviceVolume(flags: Int) {
        innerPlayer.decreaseDeviceVolume(flags)
    }

    override fun setDeviceMuted(muted: Boolean) {
        innerPlayer.setDeviceMuted(muted)
    }

    override fun setDeviceMuted(muted: Boolean, flags: Int) {
        innerPlayer.setDeviceMuted(muted, flags)
    }

    override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        innerPlayer.setAudioAttributes(audioAttributes, handleAudioFocus)
    }

    // endregion

    internal var cellularError: NoCellularAccessException? = null

    override var resizeMode: Int = 0

    // Remote http(s) sources may not play over a metered network unless cellular access is allowed
    internal fun isCellularPlaybackAllowed(): Boolean {
        if (connectivityManager?.isActiveNetworkMetered == true && !allowsCellularAccess) {
            // Only http and https sources are refused. Local and other schemes play on metered
            // networks.
            if (arrayOf("https", "http").contains(currentSrc?.scheme)) {
                return false
            }
        }
        return true
    }

    companion object {
        /**
         * Each tick reads the player through the weak reference and returns once it has been
         * collected. lastPosition is a one-element box that persists between ticks.
         */
        private fun pollPosition(reference: WeakReference<MediaPlayerImpl>, lastPosition: Array<Long?>, owner: MediaPlayerImpl) {
            val player = reference.get() ?: return

            // Skips the tick while the player cannot report its current item, leaving position and
            // events unchanged.
            if (!player.innerPlayer.isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) {
                return
            }

            val position = player.basePlayer.currentPosition
            // Work happens only when the position changes, so a paused player produces no repeated
            // time updates or range seeks.
            if (lastPosition[0] == null || position != lastPosition[0]) {
                lastPosition[0] = position
                val time = Duration.ofMillis(position)
                owner.position = time
                player.eventDispatcher.dispatchTimeUpdate(time)

                // Jump back to the start once playback leaves the repeat range
                val repeatRange = owner.repeatRange
                // End is exclusive. With a 10-20 s range, 20000 ms or 5000 ms both seek back to
                // 10000 ms, through the isSeekable gate of seekTo(Long).
                if (repeatRange != null && (position < repeatRange.start.toMillis() || position >= repeatRange.end.toMillis())) {
                    player.seekTo(repeatRange.start.toMillis())
                }
            }
        }

        private fun stepScrub(direction: MediaPlayer.SeekDirection, player: MediaPlayerImpl) {
            // Each step moves one second, and at a 10 ms interval a hold advances quickly.
            // updateScrubbing still seeks at most every 500 ms.
            val duration =
                (if (direction == MediaPlayer.SeekDirection.Back) Duration.ofSeconds(-1) else Duration.ofSeconds(1))
            // Clamped to [0, duration]; with an unknown duration (reported as zero) every step
            // lands on zero.
            val newPosition = player.scrubPosition.plus(duration).coerceIn(Duration.ZERO, player.duration)
            player.scrubPosition = newPosition
            player.updateScrubbing(newPosition)
        }

        private fun startScrubTimer(player: MediaPlayerImpl, direction: MediaPlayer.SeekDirection) {
            // Cancels any earlier step timer so only one runs per hold.
            player.scrubStepTimer?.let { player.handler.stopTimer(it) }
            player.scrubStepTimer = player.handler.scheduleTimer(Duration.ofMillis(10)) { stepScrub(direction, player) }
            player.pendingSeekStart?.let { player.handler.stopTimer(it) }
            // The hold timer has fired, so clearing it leaves endSeekTo seeing only scrubStepTimer
            // and ending the hold.
            player.pendingSeekStart = null
        }

        private fun createPipAction(
            activity: Activity,
            @DrawableRes icon: Int,
            @StringRes title: Int,
            action: PictureInPictureAction
        ): RemoteAction {
            val resources = activity.resources
            return RemoteAction(
                Icon.createWithResource(activity, icon),
                resources.getString(title),
                resources.getString(title),
                PendingIntent.getBroadcast(
                    activity,
                    action.ordinal,
                    Intent(action.intentAction)
                        .setPackage(activity.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        private const val TAG = "MediaPlayer"
    }

    init {
        innerPlayer.addListener(componentListener)

        // Polling starts here only if the player is already playing; until it runs, position stays
        // at its construction value.
        if (innerPlayer.isPlaying) {
            startPositionTimer()
        }

        // Register network callback
        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            networkCallback
        )
    }

    internal fun startPositionTimer() {
        val reference = WeakReference(this)
        // A fresh box per start means the first tick always counts as a change and dispatches a
        // time update.
        val lastPosition = arrayOf<Long?>(null)
        // Polls every 250 ms on the main handler; the returned runnable is kept so release can
        // cancel it.
        positionTimer = handler.scheduleTimer(Duration.ofMillis(250)) {
            reference.get()?.let { pollPosition(reference, lastPosition, it) }
        }
    }
}
