/*
 * Wraps a Media3 Player so that one object serves both the Player interface and the SDK's
 * MediaPlayer interface. Most Player calls forward to the wrapped player. The MediaPlayer
 * properties convert between Duration and milliseconds and add behaviour on top: muting that
 * restores the earlier volume, playback rate with optional pitch preservation, repeat ranges,
 * stored defaults applied at prepare, and a refusal to prepare remote sources on a metered
 * network. A private ComponentListener on the wrapped player turns Media3 callbacks into
 * EventDispatcher events and keeps cached copies of the media item, tracks, cues and duration.
 * While playback runs, a 250 ms main-looper timer sends time updates; release stops the timer,
 * drops the handlers and the listener, releases the wrapped player and unregisters the network
 * callback.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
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
import com.peldavo.nplayer.sdk.extensions.getDeviceVolume
import com.peldavo.nplayer.sdk.extensions.getUri
import com.peldavo.nplayer.sdk.extensions.isSeekable
import com.peldavo.nplayer.sdk.extensions.scheduleTimer
import com.peldavo.nplayer.sdk.extensions.setDeviceVolume
import com.peldavo.nplayer.sdk.extensions.stopTimer
import com.peldavo.nplayer.sdk.utils.TimeRange
import com.peldavo.nplayer.sdk.utils.TimeRanges
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * Construction registers a listener on the wrapped player and, when a context is given, a network
 * callback, so release is what undoes both. With a null context, the metered check, deviceVolume
 * reads and deviceVolume writes fall back to not metered, 0 and no-op.
 */
class DelegatingMediaPlayer(
    private val innerPlayer: Player,
    private val context: Context?
) : MediaPlayer, Player {
    companion object {
        internal var instanceCount: Int = 0
        private val TAG: String = MediaPlayer::class.java.simpleName
    }

    /**
     * One listener instance lasts the object's whole life, so release can remove exactly the one
     * added at construction.
     */
    private val componentListener = ComponentListener()
    private val handler = Handler(Looper.getMainLooper())
    private var positionTimer: Runnable? = null
    /**
     * Kept in a field because unregisterNetworkCallback must receive the same instance that was
     * registered.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {}
    /**
     * Cached current item, replaced on each onMediaItemTransition; currentSrc, and through it
     * isNetworkAllowed, read this rather than the player.
     */
    private var mediaItem: MediaItem? = innerPlayer.currentMediaItem
    /**
     * Written by the position timer each time it sees a new position.
     */
    private var currentPositionTime: Duration = Duration.ofMillis(innerPlayer.currentPosition)
    /**
     * Null when the wrapped player reports C.TIME_UNSET; onTimelineChanged later recomputes it by
     * the same rule.
     */
    private var durationTime: Duration? = innerPlayer.duration.takeIf { it != C.TIME_UNSET }?.let {
        Duration.ofMillis(
            it
        )
    }

    // Nested wrappers are unwrapped so that state is always read from the underlying player.
    private val basePlayer: Player = if (innerPlayer is DelegatingMediaPlayer) {
        // One level of unwrapping is enough, because the inner wrapper's basePlayer was already
        // unwrapped when that wrapper was built; with three nested wrappers, all three share the
        // innermost player.
        innerPlayer.basePlayer
    } else {
        innerPlayer
    }

    init {
        // Registered on innerPlayer. When that is another wrapper, its addListener forwards down
        // the chain, so the listener ends up on basePlayer, which is where release removes it.
        innerPlayer.addListener(componentListener)
        // If playback is already running, onIsPlayingChanged will not fire for it, so the timer is
        // started here directly.
        if (innerPlayer.isPlaying) {
            startPositionTimer()
        }
    }

    /**
     * Null when context is null or the cast fails; isNetworkAllowed then treats the network as not
     * metered.
     */
    private val connectivityManager: ConnectivityManager? =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * This block must come after connectivityManager, because property initializers and init
     * blocks run in declaration order and the manager would still be null above. The request is
     * built with no changes, so it carries the builder's default capabilities.
     */
    init {
        connectivityManager?.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
    }

    /**
     * Read only by isNetworkAllowed, so a change takes effect at the next prepare from the idle
     * state.
     */
    override var allowsCellularAccess: Boolean = true
    override var autoplay: Boolean = true
    /**
     * Null means the default was never set, which lets prepare skip it instead of forcing false or
     * 1f onto the player.
     */
    private var storedDefaultMuted: Boolean? = null
    private var storedDefaultPlaybackRate: Float? = null
    /**
     * Holds only the cellular refusal from prepare. It shadows the player's own error in error
     * until a later idle prepare passes the network check.
     */
    private var lastError: NoCellularAccessException? = null
    override var muted: Boolean = false
        set(value) {
            // The old value decides whether the restore volume is recorded, so muting twice keeps
            // the first saved level. Example: at volume 0.6, muted = true saves 0.6 and sets 0;
            // muted = true again saves nothing; muted = false restores 0.6.
            val wasMuted = field
            field = value
            if (value) {
                if (!wasMuted) volumeBeforeMute = basePlayer.volume
                basePlayer.volume = 0f
            } else {
                basePlayer.volume = volumeBeforeMute
            }
        }
    /**
     * Seeded from the wrapped player, so an unmute before any mute restores the starting volume.
     */
    private var volumeBeforeMute: Float = innerPlayer.volume
    /**
     * Non-null exactly while a repeat range is set; it holds the repeat mode to put back when the
     * range is cleared.
     */
    private var repeatModeBeforeRange: Int? = null
    override var resizeMode: Int = 0
        set(value) {
            // Equal values return early, so listeners get no duplicate resize events.
            if (value == field) {
                return
            }
            field = value
            eventDispatcher.dispatchResizeModeChange(value)
        }
    override var preservesPitch: Boolean = true
        set(value) {
            // Reapplies the current speed with the new pitch: true pins the pitch at 1, false ties
            // the pitch to the speed. Example: at speed 1.5, setting false gives
            // PlaybackParameters(1.5, 1.5).
            val speed = basePlayer.playbackParameters.speed
            basePlayer.playbackParameters = PlaybackParameters(
                speed,
                if (value) 1f else speed
            )
            field = value
        }
    override var repeatRange: MediaPlayer.RepeatRange? = null
        set(value) {
            // Equal ranges return early, so there is no event and no repeat-mode change.
            if (value == field) {
                return
            }
            if (value != null) {
                // The mode is saved only when no range was active, so moving from one range to
                // another keeps the mode from before the first range. Example: with mode ALL,
                // setting range A saves ALL and sets ONE; setting range B keeps ALL saved; setting
                // null restores ALL.
                if (repeatModeBeforeRange == null) {
                    repeatModeBeforeRange = innerPlayer.repeatMode
                    innerPlayer.repeatMode = Player.REPEAT_MODE_ONE
                }
            } else {
                if (repeatModeBeforeRange != null) {
                    innerPlayer.repeatMode = checkNotNull(repeatModeBeforeRange)
                    repeatModeBeforeRange = null
                }
            }
            field = value
            // Dispatched after the field is written, so handlers that read repeatRange see the new
            // value.
            eventDispatcher.dispatchRepeatRangeChange(value)
        }
    /**
     * Null means no override; the getters then fall back to the base player's own increments.
     */
    private var seekBackIncrementValue: Duration? = null
    private var seekForwardIncrementValue: Duration? = null
    override var seeking: Boolean = false
        private set
    private val eventDispatcher = EventDispatcher()
    /**
     * Cached copies kept current by ComponentListener: cueGroup on onCues, tracks on
     * onTracksChanged.
     */
    private var tracks: Tracks = innerPlayer.currentTracks
    private var cueGroup: CueGroup = innerPlayer.currentCues

    override val buffered: TimeRanges
        get() {
            // Builds a single range that starts at the current position; its second value is how
            // far the buffer reaches ahead of that position. Example: at position 4000 ms with a
            // buffered position of 10000 ms, the range starts at 4 s and covers 6 s.
            return TimeRanges(
                arrayListOf(
                    TimeRange(
                        Duration.ofMillis(basePlayer.currentPosition),
                        Duration.ofMillis(basePlayer.bufferedPosition - basePlayer.currentPosition)
                    )
                )
            )
        }
    override val currentSrc: Uri?
        get() {
            // Reads the cached item, so the value changes only after the listener sees a media
            // item transition.
            return mediaItem?.getUri()
        }
    override var currentTime: Duration
        get() {
            return Duration.ofMillis(basePlayer.currentPosition)
        }
        set(value) {
            // Goes through seekTo(Long), so the write is ignored when the base player is not
            // seekable.
            seekTo(value.toMillis())
        }
    override var defaultMuted: Boolean
        get() {
            // Reads false when never set, but prepare applies a default only when one was actually
            // stored.
            return storedDefaultMuted ?: false
        }
        set(value) {
            storedDefaultMuted = value
        }
    override var defaultPlaybackRate: Float
        get() {
            return storedDefaultPlaybackRate ?: 1f
        }
        set(value) {
            storedDefaultPlaybackRate = value
        }
    /**
     * An unknown duration, as for a live stream or before it is known, is reported as zero.
     */
    override val duration: Duration
        get() {
            val duration = basePlayer.duration
            return if (duration != C.TIME_UNSET) Duration.ofMillis(duration) else Duration.ZERO
        }
    override val ended: Boolean
        get() {
            return basePlayer.playbackState == Player.STATE_ENDED
        }
    override val error: PlaybackException?
        get() {
            // While it is held, the cellular refusal from prepare wins over the player's own
            // error.
            return lastError ?: basePlayer.playerError
        }

    override fun getPlayerError(): PlaybackException? {
        // Player callers see the same combined error as the error property, cellular refusal
        // included.
        return error
    }

    override var loop: Boolean
        get() {
            // Any mode other than OFF counts as looping, so REPEAT_MODE_ALL reads as true; writing
            // true always picks REPEAT_MODE_ONE.
            return basePlayer.repeatMode != Player.REPEAT_MODE_OFF
        }
        set(value) {
            basePlayer.repeatMode = if (value) {
                Player.REPEAT_MODE_ONE
            } else {
                Player.REPEAT_MODE_OFF
            }
        }
    override val mediaItems: List<MediaItem>
        get() {
            // Rebuilt from the base player by index on every read; an empty playlist gives an
            // empty list.
            return (0..<basePlayer.mediaItemCount).map { basePlayer.getMediaItemAt(it) }
        }
    override val paused: Boolean
        get() {
            // Paused when playback is not requested, or when the player is idle or ended. Example:
            // with playWhenReady true, buffering is not paused, but the ended state is.
            return !basePlayer.playWhenReady || basePlayer.playbackState == Player.STATE_IDLE || basePlayer.playbackState == Player.STATE_ENDED
        }
    override var playbackRate: Float
        get() {
            return basePlayer.playbackParameters.speed
        }
        set(value) {
            // Pitch follows preservesPitch. Example: rate 2 gives PlaybackParameters(2, 1) when it
            // is true and PlaybackParameters(2, 2) when it is false.
            basePlayer.playbackParameters = PlaybackParameters(
                value,
                if (preservesPitch) 1f else value
            )
        }

    /**
     * Returns the tracks cached by ComponentListener, which start from the wrapped player's
     * current tracks.
     */
    override fun getCurrentTracks(): Tracks {
        return tracks
    }

    /**
     * Same caching as tracks. The cue group starts from the wrapped player's current cues.
     */
    override fun getCurrentCues(): CueGroup {
        return cueGroup
    }

    override var deviceVolume: Float
        get() {
            // The AudioManager is looked up on every access; without it, reads give 0 and writes
            // do nothing.
            val audioManager =
                context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0f
            return audioManager.getDeviceVolume()
        }
        set(value) {
            val audioManager =
                context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            audioManager.setDeviceVolume(value)
        }
    /**
     * A stored override wins; otherwise each read converts the base player's increment from
     * milliseconds.
     */
    override var seekBackIncrement: Duration
        get() = seekBackIncrementValue ?: Duration.ofMillis(basePlayer.seekBackIncrement)
        set(value) {
            seekBackIncrementValue = value
        }
    override var seekForwardIncrement: Duration
        get() = seekForwardIncrementValue ?: Duration.ofMillis(basePlayer.seekForwardIncrement)
        set(value) {
            seekForwardIncrementValue = value
        }

    /**
     * Reports the override as well, so Player callers and seekBack() agree on the step.
     */
    override fun getSeekBackIncrement(): Long {
        return seekBackIncrement.toMillis()
    }

    override fun getSeekForwardIncrement(): Long {
        return seekForwardIncrement.toMillis()
    }

    override fun fastSeek(to: Duration) {
        // Skips the seekability check that seekTo applies.
        basePlayer.seekTo(to.toMillis())
    }

    override fun load(mediaItems: List<MediaItem>) {
        // Items are replaced first and prepare runs after, so every load that starts from idle
        // gets the network check and the stored defaults.
        basePlayer.setMediaItems(mediaItems)
        prepare()
    }

    override fun seekBack(increment: Duration) {
        // Relative to the base player's position and subject to the seekability check. Example: at
        // 10000 ms with a 5 s increment, it seeks to 5000 ms.
        seekTo(basePlayer.currentPosition - increment.toMillis())
    }

    override fun seekForward(increment: Duration) {
        seekTo(basePlayer.currentPosition + increment.toMillis())
    }

    override fun seekTo(position: Duration, force: Boolean) {
        // force skips the seekability check, the same way fastSeek does.
        if (!force && !basePlayer.isSeekable) {
            return
        }
        basePlayer.seekTo(position.toMillis())
    }

    override fun seekBack() {
        // Uses the override-aware increment rather than the base player's own.
        seekBack(seekBackIncrement)
    }

    override fun seekForward() {
        seekForward(seekForwardIncrement)
    }

    override fun seekTo(positionMs: Long) {
        // Silently ignored when the base player is not seekable. This also covers currentTime
        // writes, seekBack and seekForward.
        if (!basePlayer.isSeekable) {
            return
        }
        basePlayer.seekTo(positionMs)
    }

    override fun addEventHandler(handler: EventHandler): EventHandler {
        return eventDispatcher.add(handler)
    }

    override fun removeEventHandler(handler: EventHandler) {
        eventDispatcher.remove(handler)
    }

    override fun addEventListener(listener: EventListener) {
        eventDispatcher.add(listener)
    }

    override fun removeEventListener(listener: EventListener) {
        eventDispatcher.remove(listener)
    }

    override fun addListener(listener: Player.Listener) {
        // Player listeners go straight to the wrapped player and receive raw Media3 callbacks, not
        // EventDispatcher events.
        innerPlayer.addListener(listener)
    }

    override fun addMediaItem(mediaItem: MediaItem) {
        innerPlayer.addMediaItem(mediaItem)
    }

    override fun addMediaItem(index: Int, mediaItem: MediaItem) {
        innerPlayer.addMediaItem(index, mediaItem)
    }

    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) {
        innerPlayer.addMediaItems(index, mediaItems)
    }

    override fun addMediaItems(mediaItems: List<MediaItem>) {
        innerPlayer.addMediaItems(mediaItems)
    }

    override fun canAdvertiseSession(): Boolean {
        return innerPlayer.canAdvertiseSession()
    }

    override fun clearMediaItems() {
        innerPlayer.clearMediaItems()
    }

    override fun clearVideoSurface() {
        innerPlayer.clearVideoSurface()
    }

    override fun clearVideoSurface(surface: Surface?) {
        innerPlayer.clearVideoSurface(surface)
    }

    override fun clearVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        innerPlayer.clearVideoSurfaceHolder(surfaceHolder)
    }

    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) {
        innerPlayer.clearVideoSurfaceView(surfaceView)
    }

    override fun clearVideoTextureView(textureView: TextureView?) {
        innerPlayer.clearVideoTextureView(textureView)
    }

    override fun decreaseDeviceVolume() {
        innerPlayer.decreaseDeviceVolume()
    }

    override fun decreaseDeviceVolume(flags: Int) {
        innerPlayer.decreaseDeviceVolume(flags)
    }

    override fun getApplicationLooper(): Looper {
        return innerPlayer.applicationLooper
    }

    override fun getAudioAttributes(): AudioAttributes {
        return innerPlayer.audioAttributes
    }

    override fun getAvailableCommands(): Player.Commands {
        return innerPlayer.availableCommands
    }

    override fun getBufferedPercentage(): Int {
        return innerPlayer.bufferedPercentage
    }

    override fun getBufferedPosition(): Long {
        return innerPlayer.bufferedPosition
    }

    override fun getContentBufferedPosition(): Long {
        return innerPlayer.contentBufferedPosition
    }

    override fun getContentDuration(): Long {
        return innerPlayer.contentDuration
    }

    override fun getContentPosition(): Long {
        return innerPlayer.contentPosition
    }

    override fun getCurrentAdGroupIndex(): Int {
        return innerPlayer.currentAdGroupIndex
    }

    override fun getCurrentAdIndexInAdGroup(): Int {
        return innerPlayer.currentAdIndexInAdGroup
    }

    override fun getCurrentLiveOffset(): Long {
        return innerPlayer.currentLiveOffset
    }

    override fun getCurrentManifest(): Any? {
        return innerPlayer.currentManifest
    }

    override fun getCurrentMediaItem(): MediaItem? {
        return innerPlayer.currentMediaItem
    }

    override fun getCurrentMediaItemIndex(): Int {
        return innerPlayer.currentMediaItemIndex
    }

    override fun getCurrentPeriodIndex(): Int {
        return innerPlayer.currentPeriodIndex
    }

    override fun getCurrentPosition(): Long {
        // Raw milliseconds from the wrapped player; currentTime gives the base player's position
        // as a Duration.
        return innerPlayer.currentPosition
    }

    override fun getCurrentTimeline(): Timeline {
        return innerPlayer.currentTimeline
    }

    override fun getCurrentWindowIndex(): Int {
        return innerPlayer.currentWindowIndex
    }

    override fun getDeviceInfo(): DeviceInfo {
        return innerPlayer.deviceInfo
    }

    override fun getDeviceVolume(): Int {
        return innerPlayer.deviceVolume
    }

    override fun getDuration(): Long {
        // Returns the raw value, C.TIME_UNSET included, unlike the duration property, which
        // reports an unknown length as zero.
        return innerPlayer.duration
    }

    override fun getMaxSeekToPreviousPosition(): Long {
        return innerPlayer.maxSeekToPreviousPosition
    }

    override fun getMediaItemAt(index: Int): MediaItem {
        return innerPlayer.getMediaItemAt(index)
    }

    override fun getMediaItemCount(): Int {
        return innerPlayer.mediaItemCount
    }

    override fun getMediaMetadata(): MediaMetadata {
        return innerPlayer.mediaMetadata
    }

    override fun getNextMediaItemIndex(): Int {
        return innerPlayer.nextMediaItemIndex
    }

    override fun getNextWindowIndex(): Int {
        return innerPlayer.nextWindowIndex
    }

    override fun getPlayWhenReady(): Boolean {
        return innerPlayer.playWhenReady
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return innerPlayer.playbackParameters
    }

    override fun getPlaybackState(): Int {
        return innerPlayer.playbackState
    }

    override fun getPlaybackSuppressionReason(): Int {
        return innerPlayer.playbackSuppressionReason
    }

    override fun getPlaylistMetadata(): MediaMetadata {
        return innerPlayer.playlistMetadata
    }

    override fun getPreviousMediaItemIndex(): Int {
        return innerPlayer.previousMediaItemIndex
    }

    override fun getPreviousWindowIndex(): Int {
        return innerPlayer.previousWindowIndex
    }

    override fun getRepeatMode(): Int {
        return innerPlayer.repeatMode
    }

    override fun getShuffleModeEnabled(): Boolean {
        return innerPlayer.shuffleModeEnabled
    }

    override fun getSurfaceSize(): Size {
        return innerPlayer.surfaceSize
    }

    override fun getTotalBufferedDuration(): Long {
        return innerPlayer.totalBufferedDuration
    }

    override fun getTrackSelectionParameters(): TrackSelectionParameters {
        return innerPlayer.trackSelectionParameters
    }

    override fun getVideoSize(): VideoSize {
        return innerPlayer.videoSize
    }

    override fun getVolume(): Float {
        // Returns the actual player volume, which is 0 while muted, not the level saved for
        // unmuting.
        return innerPlayer.volume
    }

    override fun hasNext(): Boolean {
        return innerPlayer.hasNext()
    }

    override fun hasNextMediaItem(): Boolean {
        return innerPlayer.hasNextMediaItem()
    }

    override fun hasNextWindow(): Boolean {
        return innerPlayer.hasNextWindow()
    }

    override fun hasPreviousMediaItem(): Boolean {
        return innerPlayer.hasPreviousMediaItem()
    }

    override fun increaseDeviceVolume() {
        innerPlayer.increaseDeviceVolume()
    }

    override fun increaseDeviceVolume(flags: Int) {
        innerPlayer.increaseDeviceVolume(flags)
    }

    override fun isCommandAvailable(command: Int): Boolean {
        return innerPlayer.isCommandAvailable(command)
    }

    override fun isCurrentMediaItemDynamic(): Boolean {
        return innerPlayer.isCurrentMediaItemDynamic
    }

    override fun isCurrentMediaItemLive(): Boolean {
        return innerPlayer.isCurrentMediaItemLive
    }

    override fun isCurrentMediaItemSeekable(): Boolean {
        return innerPlayer.isCurrentMediaItemSeekable
    }

    override fun isCurrentWindowDynamic(): Boolean {
        return innerPlayer.isCurrentWindowDynamic
    }

    override fun isCurrentWindowLive(): Boolean {
        return innerPlayer.isCurrentWindowLive
    }

    override fun isCurrentWindowSeekable(): Boolean {
        return innerPlayer.isCurrentWindowSeekable
    }

    override fun isDeviceMuted(): Boolean {
        return innerPlayer.isDeviceMuted
    }

    override fun isLoading(): Boolean {
        return innerPlayer.isLoading
    }

    override fun isPlaying(): Boolean {
        return innerPlayer.isPlaying
    }

    override fun isPlayingAd(): Boolean {
        return innerPlayer.isPlayingAd
    }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) {
        innerPlayer.moveMediaItem(currentIndex, newIndex)
    }

    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) {
        innerPlayer.moveMediaItems(fromIndex, toIndex, newIndex)
    }

    override fun next() {
        innerPlayer.next()
    }

    override fun pause() {
        innerPlayer.pause()
    }

    override fun play() {
        // Does not pass through prepare, so the network check does not run here.
        innerPlayer.play()
    }

    override fun prepare() {
        // The network check and the stored defaults run only from the idle state; preparing a
        // player that is already prepared just forwards the call.
        if (basePlayer.playbackState == Player.STATE_IDLE) {
            if (!isNetworkAllowed) {
                // The refusal is kept in lastError and dispatched, and the base player stays
                // unprepared.
                lastError = NoCellularAccessException()
                eventDispatcher.dispatchError(lastError!!)
                return
            }
            lastError = null
            // A default is applied only if one was stored. It goes through playbackRate and muted,
            // so pitch handling and the saved restore volume apply as well.
            storedDefaultPlaybackRate?.let {
                playbackRate = defaultPlaybackRate
            }
            storedDefaultMuted?.let {
                muted = defaultMuted
            }
        }
        basePlayer.prepare()
    }

    override fun removeListener(listener: Player.Listener) {
        innerPlayer.removeListener(listener)
    }

    override fun removeMediaItem(index: Int) {
        innerPlayer.removeMediaItem(index)
    }

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        innerPlayer.removeMediaItems(fromIndex, toIndex)
    }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        innerPlayer.replaceMediaItem(index, mediaItem)
    }

    override fun replaceMediaItems(fromIndex: Int, toIndex: Int, mediaItems: MutableList<MediaItem>) {
        innerPlayer.replaceMediaItems(fromIndex, toIndex, mediaItems)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        innerPlayer.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToDefaultPosition() {
        innerPlayer.seekToDefaultPosition()
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        innerPlayer.seekToDefaultPosition(mediaItemIndex)
    }

    override fun seekToNext() {
        innerPlayer.seekToNext()
    }

    override fun seekToNextMediaItem() {
        innerPlayer.seekToNextMediaItem()
    }

    override fun seekToNextWindow() {
        innerPlayer.seekToNextWindow()
    }

    override fun seekToPrevious() {
        innerPlayer.seekToPrevious()
    }

    override fun seekToPreviousMediaItem() {
        innerPlayer.seekToPreviousMediaItem()
    }

    override fun seekToPreviousWindow() {
        innerPlayer.seekToPreviousWindow()
    }

    override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        innerPlayer.setAudioAttributes(audioAttributes, handleAudioFocus)
    }

    override fun setDeviceMuted(muted: Boolean) {
        innerPlayer.setDeviceMuted(muted)
    }

    override fun setDeviceMuted(muted: Boolean, flags: Int) {
        innerPlayer.setDeviceMuted(muted, flags)
    }

    override fun setDeviceVolume(volume: Int) {
        innerPlayer.setDeviceVolume(volume)
    }

    override fun setDeviceVolume(volume: Int, flags: Int) {
        innerPlayer.setDeviceVolume(volume, flags)
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        innerPlayer.setMediaItem(mediaItem)
    }

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        innerPlayer.setMediaItem(mediaItem, resetPosition)
    }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        innerPlayer.setMediaItem(mediaItem, startPositionMs)
    }

    override fun setMediaItems(mediaItems: List<MediaItem>) {
        innerPlayer.setMediaItems(mediaItems)
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, resetPosition: Boolean) {
        innerPlayer.setMediaItems(mediaItems, resetPosition)
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, startWindowIndex: Int, startPositionMs: Long) {
        innerPlayer.setMediaItems(mediaItems, startWindowIndex, startPositionMs)
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        innerPlayer.playWhenReady = playWhenReady
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        innerPlayer.playbackParameters = playbackParameters
    }

    override fun setPlaybackSpeed(speed: Float) {
        innerPlayer.setPlaybackSpeed(speed)
    }

    override fun setPlaylistMetadata(playlistMetadata: MediaMetadata) {
        innerPlayer.playlistMetadata = playlistMetadata
    }

    override fun setRepeatMode(repeatMode: Int) {
        innerPlayer.repeatMode = repeatMode
    }

    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) {
        innerPlayer.shuffleModeEnabled = shuffleModeEnabled
    }

    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) {
        innerPlayer.trackSelectionParameters = parameters
    }

    override fun setVideoSurface(surface: Surface?) {
        innerPlayer.setVideoSurface(surface)
    }

    override fun setVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        innerPlayer.setVideoSurfaceHolder(surfaceHolder)
    }

    override fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        innerPlayer.setVideoSurfaceView(surfaceView)
    }

    override fun setVideoTextureView(textureView: TextureView?) {
        innerPlayer.setVideoTextureView(textureView)
    }

    override fun setVolume(volume: Float) {
        // Writes the wrapped player directly, so it neither changes muted nor updates the restore
        // volume.
        innerPlayer.volume = volume
    }

    override fun stop() {
        // Media3 stop returns the player to the idle state, so the next prepare repeats the
        // network check.
        innerPlayer.stop()
    }
    override fun release() {
        // The timer is stopped first, so no time update can reach the dispatcher after it is
        // cleared. The listener is removed from basePlayer, where registration ended up, before
        // the wrapped player is released.
        positionTimer?.let { handler.stopTimer(it) }
        positionTimer = null
        eventDispatcher.removeAll()
        basePlayer.removeListener(componentListener)
        innerPlayer.release()
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    // Remote http(s) sources are refused on a metered network unless cellular access is allowed.
    val isNetworkAllowed: Boolean
        get() {
            // A source is refused only when all three hold: a metered active network, no cellular
            // permission, and an http or https scheme. Example: a file source on a metered network
            // is allowed, and so is a null source, because contains(null) is false.
            return !(
                    connectivityManager?.isActiveNetworkMetered == true &&
                    !allowsCellularAccess &&
                    arrayOf(
                        "https",
                        "http"
                    ).contains(currentSrc?.scheme)
                    )
        }

    fun startPositionTimer() {
        // The weak reference lets the scheduled block skip its work once the player has been
        // collected, instead of the handler keeping the player reachable.
        val weakThis = WeakReference(this)
        // Local to this timer, so a new timer dispatches its first position even when it equals
        // the last one an earlier timer reported.
        var lastPosition: Duration? = null
        // Scheduled on the main-looper handler with a 250 ms interval. An event fires only when
        // the position differs from the last one seen, so a stalled position sends no repeated
        // updates.
        positionTimer = handler.scheduleTimer(Duration.ofMillis(250L)) {
            val player = weakThis.get() ?: return@scheduleTimer
            val position = player.currentTime
            if (position != lastPosition) {
                lastPosition = position
                player.currentPositionTime = position
                player.eventDispatcher.dispatchTimeUpdate(position)
            }
        }
    }

    /**
     * Turns Media3 callbacks into EventDispatcher events and keeps the cached fields current;
     * Media3 delivers these callbacks on the wrapped player's application looper.
     */
    private inner class ComponentListener : Player.Listener {
        override fun onRepeatModeChanged(repeatMode: Int) {
            super.onRepeatModeChanged(repeatMode)
            eventDispatcher.dispatchRepeatModeChange(repeatMode)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            // The timer runs only while playing, and each start replaces positionTimer.
            if (isPlaying.not()) {
                positionTimer?.let { handler.stopTimer(it) }
                positionTimer = null
            } else {
                startPositionTimer()
            }
            // Sends the base player's state, so a play or pause is reported as a state change even
            // when the Media3 state stays the same.
            eventDispatcher.dispatchPlaybackStateChange(basePlayer.playbackState)
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            super.onMediaItemTransition(mediaItem, reason)
            this@DelegatingMediaPlayer.mediaItem = mediaItem
            // mediaItem is written before the dispatch, so handlers that read currentSrc see the
            // new source.
            eventDispatcher.dispatchMediaItemTransition(mediaItem, reason)
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            super.onMediaMetadataChanged(mediaMetadata)
            // Only a flag is passed, true when the metadata's media type is video.
            eventDispatcher.dispatchMetadataChange(mediaMetadata.mediaType == MediaMetadata.MEDIA_TYPE_VIDEO)
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            super.onPlaybackParametersChanged(playbackParameters)
            eventDispatcher.dispatchRateChange(playbackParameters.speed)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            super.onPlaybackStateChanged(playbackState)
            // Reaching the end stops the timer here as well, whatever onIsPlayingChanged does.
            if (playbackState == Player.STATE_ENDED) {
                positionTimer?.let { handler.stopTimer(it) }
                positionTimer = null
            }
            eventDispatcher.dispatchPlaybackStateChange(playbackState)
        }

        override fun onCues(cueGroup: CueGroup) {
            super.onCues(cueGroup)
            // Cached before the dispatch, so handlers calling getCurrentCues see the new group.
            this@DelegatingMediaPlayer.cueGroup = cueGroup
            eventDispatcher.dispatchCues(cueGroup)
        }

        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            eventDispatcher.dispatchError(error)
        }

        override fun onPositionDiscontinuity(reason: Int) {
            super.onPositionDiscontinuity(reason)
            // Every discontinuity is reported as seeked, whatever its reason, automatic
            // transitions included.
            eventDispatcher.dispatchSeeked()
        }

        override fun onSurfaceSizeChanged(width: Int, height: Int) {
            super.onSurfaceSizeChanged(width, height)
            eventDispatcher.dispatchSurfaceSizeChange(width, height)
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)
            // The duration comes from the first window only; an empty timeline or C.TIME_UNSET
            // gives null. Example: a window durationMs of 90000 gives 90 s.
            val durationMs = if (timeline.isEmpty) {
                C.TIME_UNSET
            } else {
                timeline.getWindow(0, Timeline.Window()).durationMs
            }
            durationTime = if (durationMs != C.TIME_UNSET) Duration.ofMillis(durationMs) else null
            eventDispatcher.dispatchDurationChange(durationTime)
        }

        override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
            super.onTrackSelectionParametersChanged(parameters)
            eventDispatcher.dispatchTrackSelectionChange(parameters)
        }

        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            // Cached without an event; getCurrentTracks reads it.
            this@DelegatingMediaPlayer.tracks = tracks
        }
    }
}
