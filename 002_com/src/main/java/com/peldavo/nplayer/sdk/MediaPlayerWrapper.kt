/*
 * Adapts an inner MediaPlayer to the media3 Player interface. Most calls are passed straight
 * through, but the wrapper adds side-loaded text tracks, unwraps errors and keeps its own listener
 * set. Listeners added here are never given to innerPlayer. Instead, innerPlayer's callbacks reach
 * them through listenerProxy, which init registers along with componentListener and release
 * removes. Track reads and track changes merge innerPlayer's supported groups with groups built
 * from textTracks, whose isSelected flags are set by setTrackSelectionParameters. Companion
 * helpers take the wrapper as an argument to choose default subtitles, publish an explicit player
 * error and dispatch merged cues.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.accessibility.CaptioningManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Size
import com.peldavo.nplayer.sdk.extensions.Track
import com.peldavo.nplayer.sdk.extensions.getSubtitleTracks
import com.peldavo.nplayer.sdk.extensions.selectTrack
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job

/**
 * context is used only by selectDefaultSubtitleTracks, to look up the captioning service. Every
 * Player call not overridden with extra logic is passed to innerPlayer.
 */
class MediaPlayerWrapper(val context: MediaPlaybackService, val innerPlayer: MediaPlayer): Player {
    /**
     * Built with this wrapper, registered on innerPlayer in init and unregistered in release.
     */
    val componentListener = MediaSessionPlayer.ComponentListener(this)
    /**
     * Holds the listeners added through addListener. Because it is a set, adding the same listener
     * twice registers it once. Every dispatch in this file, whether forwarded from innerPlayer or
     * raised by the companion helpers, iterates this set.
     */
    val listeners = mutableSetOf<Player.Listener>()

    // Forwards the inner player's callbacks to our listeners, unwrapping errors and merging in the side-loaded text tracks.
    val listenerProxy = Proxy.newProxyInstance(Player.Listener::class.java.classLoader, arrayOf(Player.Listener::class.java)) { proxy, method, os ->
        if (method.name.startsWith("on")) {
            // Methods whose names start with "on" are Player.Listener callbacks and are fanned out
            // to this wrapper's own listeners. equals compares by identity, so removeListener on
            // innerPlayer finds this proxy. Any other method, such as hashCode or toString, is
            // answered by innerPlayer.
            when (method.name) {
                "onPlayerError" -> {
                    // If the argument is not a PlaybackException, the callback is dropped and
                    // nobody is notified. Otherwise listeners receive the MediaPlayerException
                    // found in its cause chain, or the original error when the chain has none.
                    unwrapError((os[0] as? PlaybackException) ?: return@newProxyInstance Unit).let { error ->
                        listeners.forEach { it.onPlayerError(error) }
                    }
                }
                "onPlayerErrorChanged" -> {
                    val errorIn = (os[0] as? PlaybackException)
                    // A null error stays null, so listeners still see the error being cleared.
                    val error = errorIn?.let {
                        unwrapError(it)
                    }
                    listeners.forEach { it.onPlayerErrorChanged(error) }
                }
                "onTracksChanged" -> {
                    // A non-Tracks argument drops the callback.
                    val tracks = (os[0] as? Tracks) ?: return@newProxyInstance Unit
                    listeners.forEach {
                        // Uses the same merge as getCurrentTracks: unsupported groups are removed
                        // and the side-loaded groups are appended. The merged Tracks is rebuilt
                        // once for each listener.
                        it.onTracksChanged(Tracks(tracks.groups.filter { it.isSupported } + buildTextTracks().groups))
                    }
                }
                "onEvents" -> {
                    // Replaces innerPlayer with this wrapper as the Player argument. Listeners
                    // that query the player from onEvents therefore see the merged tracks, cues
                    // and errors, while the Events set itself is passed on unchanged.
                    listeners.forEach { it.onEvents(this@MediaPlayerWrapper, os[1] as Player.Events) }
                }
                else -> {
                    // Every other callback is invoked reflectively on each listener with the
                    // original arguments. A null argument array, which a callback with no
                    // parameters gives, becomes an empty one.
                    listeners.forEach { method.invoke(it, *(os ?: arrayOf())) }
                }
            }
            // Listener callbacks return void, so Unit is returned for all of them.
            return@newProxyInstance Unit
        } else if (method.name == "equals") {
            return@newProxyInstance proxy === os?.get(0)
        } else {
            return@newProxyInstance method.invoke(innerPlayer, *(os ?: arrayOf()))
        }
    } as Player.Listener

    /**
     * Set only through setPlayerError. While it is non-null it takes precedence over innerPlayer's
     * own error in getPlayerError.
     */
    private var mediaPlayerError: MediaPlayerException? = null
    /**
     * Side-loaded text tracks. Each id doubles as the TrackGroup id in buildTextTracks and as the
     * override key id matched in setTrackSelectionParameters. isSelected decides whether a track
     * contributes cues.
     */
    val textTracks = mutableListOf<TextTrack>()
    /**
     * The last group sent by dispatchCues. getCurrentCues returns it only while some side-loaded
     * track is selected.
     */
    var currentCueGroup: CueGroup = CueGroup.EMPTY_TIME_ZERO
        private set
    /**
     * Cancelled in release. Nothing in this file assigns it.
     */
    var job: Job? = null

    /**
     * Registering at construction means any listener added to the wrapper later receives
     * innerPlayer's callbacks through the proxy without touching innerPlayer again.
     */
    init {
        innerPlayer.addEventListener(componentListener)
        innerPlayer.addListener(listenerProxy)
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>) {
        innerPlayer.setMediaItems(mediaItems)
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
        innerPlayer.setMediaItems(mediaItems, resetPosition)
    }

    override fun setMediaItems(
        mediaItems: MutableList<MediaItem>,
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

    override fun addMediaItems(mediaItems: MutableList<MediaItem>) {
        innerPlayer.addMediaItems(mediaItems)
    }

    override fun addMediaItems(index: Int, mediaItems: MutableList<MediaItem>) {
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

    override fun replaceMediaItems(fromIndex: Int, toIndex: Int, mediaItems: MutableList<MediaItem>) {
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
        return innerPlayer.availableCommands
    }

    override fun getApplicationLooper(): Looper {
        return innerPlayer.applicationLooper
    }

    override fun prepare() {
        innerPlayer.prepare()
    }

    override fun getPlaybackState(): Int {
        return innerPlayer.playbackState
    }

    override fun getPlaybackSuppressionReason(): Int {
        return innerPlayer.playbackSuppressionReason
    }

    override fun isPlaying(): Boolean {
        return innerPlayer.isPlaying
    }

    override fun getPlayerError(): PlaybackException? {
        // An explicit error from setPlayerError wins. Otherwise innerPlayer's error is unwrapped,
        // and the result is null when neither exists. For example, an inner error whose cause
        // chain is IOException then MediaPlayerException returns that MediaPlayerException.
        return mediaPlayerError ?: innerPlayer.playerError?.let { unwrapError(it) }
    }

    override fun play() {
        innerPlayer.play()
    }

    override fun pause() {
        innerPlayer.pause()
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        innerPlayer.playWhenReady = playWhenReady
    }

    override fun getPlayWhenReady(): Boolean {
        return innerPlayer.playWhenReady
    }

    override fun setRepeatMode(repeatMode: Int) {
        innerPlayer.repeatMode = repeatMode
    }

    override fun getRepeatMode(): Int {
        return innerPlayer.repeatMode
    }

    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) {
        innerPlayer.shuffleModeEnabled = shuffleModeEnabled
    }

    override fun getShuffleModeEnabled(): Boolean {
        return innerPlayer.shuffleModeEnabled
    }

    override fun isLoading(): Boolean {
        return innerPlayer.isLoading
    }

    override fun seekToDefaultPosition() {
        innerPlayer.seekToDefaultPosition()
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        innerPlayer.seekToDefaultPosition(mediaItemIndex)
    }

    override fun seekTo(positionMs: Long) {
        innerPlayer.seekTo(positionMs)
    }

    override fun seekTo(windowIndex: Int, positionMs: Long) {
        innerPlayer.seekTo(windowIndex, positionMs)
    }

    override fun getSeekBackIncrement(): Long {
        return innerPlayer.seekBackIncrement
    }

    override fun seekBack() {
        innerPlayer.seekBack()
    }

    override fun getSeekForwardIncrement(): Long {
        return innerPlayer.seekForwardIncrement
    }

    override fun seekForward() {
        innerPlayer.seekForward()
    }

    override fun hasPreviousMediaItem(): Boolean {
        return innerPlayer.hasPreviousMediaItem()
    }

    override fun seekToPreviousWindow() {
        innerPlayer.seekToPreviousWindow()
    }

    override fun seekToPreviousMediaItem() {
        innerPlayer.seekToPreviousMediaItem()
    }

    override fun getMaxSeekToPreviousPosition(): Long {
        return innerPlayer.maxSeekToPreviousPosition
    }

    override fun seekToPrevious() {
        innerPlayer.seekToPrevious()
    }

    override fun hasNext(): Boolean {
        return innerPlayer.hasNext()
    }

    override fun hasNextWindow(): Boolean {
        return innerPlayer.hasNextWindow()
    }

    override fun hasNextMediaItem(): Boolean {
        return innerPlayer.hasNextMediaItem()
    }

    override fun next() {
        innerPlayer.next()
    }

    override fun seekToNextWindow() {
        innerPlayer.seekToNextWindow()
    }

    override fun seekToNextMediaItem() {
        innerPlayer.seekToNextMediaItem()
    }

    override fun seekToNext() {
        innerPlayer.seekToNext()
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        innerPlayer.playbackParameters = playbackParameters
    }

    override fun setPlaybackSpeed(speed: Float) {
        innerPlayer.setPlaybackSpeed(speed)
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return innerPlayer.playbackParameters
    }

    override fun stop() {
        innerPlayer.stop()
    }

    override fun release() {
        // The listeners are detached before innerPlayer.release, so callbacks innerPlayer emits
        // while releasing are not forwarded through the proxy. The wrapper's own listener set is
        // left as is.
        job?.cancel()
        innerPlayer.removeEventListener(componentListener)
        innerPlayer.removeListener(listenerProxy)
        innerPlayer.release()
    }

    override fun getTrackSelectionParameters(): TrackSelectionParameters {
        return innerPlayer.trackSelectionParameters
    }

    override fun getMediaMetadata(): MediaMetadata {
        return innerPlayer.mediaMetadata
    }

    override fun getPlaylistMetadata(): MediaMetadata {
        return innerPlayer.playlistMetadata
    }

    override fun setPlaylistMetadata(mediaMetadata: MediaMetadata) {
        innerPlayer.playlistMetadata = mediaMetadata
    }

    override fun getCurrentManifest(): Any? {
        return innerPlayer.currentManifest
    }

    override fun getCurrentTimeline(): Timeline {
        return innerPlayer.currentTimeline
    }

    override fun getCurrentPeriodIndex(): Int {
        return innerPlayer.currentPeriodIndex
    }

    override fun getCurrentWindowIndex(): Int {
        return innerPlayer.currentWindowIndex
    }

    override fun getCurrentMediaItemIndex(): Int {
        return innerPlayer.currentMediaItemIndex
    }

    override fun getNextWindowIndex(): Int {
        return innerPlayer.nextWindowIndex
    }

    override fun getNextMediaItemIndex(): Int {
        return innerPlayer.nextMediaItemIndex
    }

    override fun getPreviousWindowIndex(): Int {
        return innerPlayer.previousWindowIndex
    }

    override fun getPreviousMediaItemIndex(): Int {
        return innerPlayer.previousMediaItemIndex
    }

    override fun getCurrentMediaItem(): MediaItem? {
        return innerPlayer.currentMediaItem
    }

    override fun getMediaItemCount(): Int {
        return innerPlayer.mediaItemCount
    }

    override fun getMediaItemAt(index: Int): MediaItem {
        return innerPlayer.getMediaItemAt(index)
    }

    override fun getDuration(): Long {
        return innerPlayer.duration
    }

    override fun getCurrentPosition(): Long {
        return innerPlayer.currentPosition
    }

    override fun getBufferedPosition(): Long {
        return innerPlayer.bufferedPosition
    }

    override fun getBufferedPercentage(): Int {
        return innerPlayer.bufferedPercentage
    }

    override fun getTotalBufferedDuration(): Long {
        return innerPlayer.totalBufferedDuration
    }

    override fun isCurrentWindowDynamic(): Boolean {
        return innerPlayer.isCurrentWindowDynamic
    }

    override fun isCurrentMediaItemDynamic(): Boolean {
        return innerPlayer.isCurrentMediaItemDynamic
    }

    override fun isCurrentWindowLive(): Boolean {
        return innerPlayer.isCurrentWindowLive
    }

    override fun isCurrentMediaItemLive(): Boolean {
        return innerPlayer.isCurrentMediaItemLive
    }

    override fun getCurrentLiveOffset(): Long {
        return innerPlayer.currentLiveOffset
    }

    override fun isCurrentWindowSeekable(): Boolean {
        return innerPlayer.isCurrentWindowSeekable
    }

    override fun isCurrentMediaItemSeekable(): Boolean {
        return innerPlayer.isCurrentMediaItemSeekable
    }

    override fun isPlayingAd(): Boolean {
        return innerPlayer.isPlayingAd
    }

    override fun getCurrentAdGroupIndex(): Int {
        return innerPlayer.currentAdGroupIndex
    }

    override fun getCurrentAdIndexInAdGroup(): Int {
        return innerPlayer.currentAdIndexInAdGroup
    }

    override fun getContentDuration(): Long {
        return innerPlayer.contentDuration
    }

    override fun getContentPosition(): Long {
        return innerPlayer.contentPosition
    }

    override fun getContentBufferedPosition(): Long {
        return innerPlayer.contentBufferedPosition
    }

    override fun getAudioAttributes(): AudioAttributes {
        return innerPlayer.audioAttributes
    }

    override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        innerPlayer.setAudioAttributes(audioAttributes, handleAudioFocus)
    }

    override fun setVolume(volume: Float) {
        innerPlayer.volume = volume
    }

    override fun getVolume(): Float {
        return innerPlayer.volume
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
        return innerPlayer.videoSize
    }

    override fun getSurfaceSize(): Size {
        return innerPlayer.surfaceSize
    }

    /**
     * While a side-loaded track is selected, returns the merged group held in currentCueGroup.
     * Otherwise returns innerPlayer's cues.
     */
    override fun getCurrentCues(): CueGroup {
        return if (textTracks.any { it.isSelected }) currentCueGroup else innerPlayer.currentCues
    }

    override fun getDeviceInfo(): DeviceInfo {
        return innerPlayer.deviceInfo
    }

    override fun getDeviceVolume(): Int {
        return innerPlayer.deviceVolume
    }

    override fun isDeviceMuted(): Boolean {
        return innerPlayer.isDeviceMuted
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

    override fun addListener(listener: Player.Listener) {
        // Listeners are kept only in the wrapper. innerPlayer events reach them through
        // listenerProxy, and the companion helpers notify them directly.
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        // Removing a listener that was never added leaves the set unchanged.
        listeners.remove(listener)
    }

    override fun getCurrentTracks(): Tracks {
        // Drops the groups innerPlayer reports as unsupported and appends one group per
        // side-loaded track. Example: innerPlayer reports video, audio and an unsupported text
        // group, and two side-loaded tracks exist. The result has four groups: video, audio and
        // the two side-loaded ones.
        return innerPlayer.currentTracks.let {
            Tracks(it.groups.filter { it.isSupported } + buildTextTracks().groups)
        }

    }

    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) {
        // Every flag is cleared first, so any side-loaded track not named in the new overrides
        // ends up deselected. With no text overrides, all side-loaded tracks turn off.
        textTracks.forEach {
            it.isSelected = false
        }
        parameters.overrides.forEach {
            // Only text-type overrides are considered. Each override key's group id is compared
            // with every track id, so all tracks sharing a matching id are selected.
            if (it.key.type == C.TRACK_TYPE_TEXT) {
                textTracks.forEach { track ->
                    if (track.id == it.key.id) {
                        track.isSelected = true
                    }
                }
            }
        }
        // Listeners get the merged tracks with the new flags before the parameters reach
        // innerPlayer. Any later onTracksChanged from innerPlayer also passes through the proxy
        // and carries the same merge.
        currentTracks.let { tracks ->
            listeners.forEach {
                it.onTracksChanged(tracks)
            }

        }

        // The parameters go to innerPlayer unchanged, including overrides whose ids name
        // side-loaded groups.
        innerPlayer.trackSelectionParameters = parameters
    }

    /**
     * Builds one single-format group per side-loaded track. Each group is marked non-adaptive with
     * support FORMAT_HANDLED, and is selected exactly when the track's isSelected is true. The
     * mime type is used both as the sample mime type and as the codecs string. An empty textTracks
     * gives an empty Tracks.
     */
    fun buildTextTracks(): Tracks {
        return Tracks(textTracks.map {
            Tracks.Group(TrackGroup(it.id, Format.Builder()
                .setSampleMimeType(it.mimeType)
                .setCodecs(it.mimeType)
                .setLanguage(it.language)
                .setLabel(it.label)
                .setSelectionFlags(it.selectionFlags)
                .build()), false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(it.isSelected))
        })
    }

    companion object {
        /**
         * Follows the cause chain to the first MediaPlayerException and returns it, or returns the
         * given error when none is found. Example: a chain of error, then RuntimeException, then
         * MediaPlayerException returns the MediaPlayerException.
         */
        private fun unwrapError(error: PlaybackException): PlaybackException {
            var cause = error.cause
            while (cause != null && cause !is MediaPlayerException) {
                cause = cause.cause
            }
            return (cause as PlaybackException?) ?: error
        }

        // Selects default subtitles, forced ones in the caption locale, or else the best auto-select track.
        @JvmStatic
        fun selectDefaultSubtitleTracks(wrapper: MediaPlayerWrapper) {
            val captioningManager = wrapper.context.getSystemService(Context.CAPTIONING_SERVICE) as CaptioningManager
            // When the user has set no caption locale, the device default locale is used.
            val locale = captioningManager.locale ?: Locale.getDefault()
            val selectedTracks = ArrayList<Track>()
            var fallbackTrack: Track? = null
            var fallbackScore = -1
            for (track in wrapper.getSubtitleTracks()) {
                val format = track.format
                val selectionFlags = format.selectionFlags
                val isDefault = selectionFlags and C.SELECTION_FLAG_DEFAULT != 0
                val isForced = selectionFlags and C.SELECTION_FLAG_FORCED != 0
                val isAutoSelect = selectionFlags and C.SELECTION_FLAG_AUTOSELECT != 0
                val language = format.language
                // A track matches when its language equals either the locale's three-letter ISO
                // code or its language code. For an English locale, both "eng" and "en" match.
                val matchesLocale = locale.getISO3Language() == language || locale.language == language
                // Every default-flagged track is chosen, whatever its language, so several tracks
                // can be chosen together.
                if (isDefault) {
                    selectedTracks.add(track)
                    continue
                }
                // A forced track is chosen only if its language matches the locale.
                if (isForced && matchesLocale) {
                    selectedTracks.add(track)
                    continue
                }
                if (isAutoSelect) {
                    // Auto-select tracks compete for the fallback slot: one that matches the
                    // locale scores 2 and any other scores 1. The strict comparison keeps the
                    // first track that reaches the best score. Example: with an English locale, a
                    // "fr" track scores 1 and a later "en" scores 2 and replaces it, but a second
                    // "en" does not.
                    val score = if (matchesLocale) 2 else 1
                    if (score > fallbackScore) {
                        fallbackScore = score
                        fallbackTrack = track
                    }
                }
            }
            // The fallback is used only when no default or forced track was chosen.
            if (selectedTracks.isEmpty() && fallbackTrack != null) {
                selectedTracks.add(fallbackTrack)
            }
            // Each chosen track is passed to selectTrack in turn, in the order the tracks were
            // found.
            for (track in selectedTracks) {
                wrapper.selectTrack(track)
            }
        }

        @JvmStatic
        fun setPlayerError(wrapper: MediaPlayerWrapper, error: MediaPlayerException?) {
            // Stores the error that getPlayerError returns first. A non-null error triggers
            // onPlayerError followed by onPlayerErrorChanged. A null error sends only
            // onPlayerErrorChanged(null), which clears the error for listeners. innerPlayer is not
            // involved.
            wrapper.mediaPlayerError = error
            error?.let { mediaPlayerError ->
                wrapper.listeners.forEach {
                    it.onPlayerError(mediaPlayerError)
                }
            }
            wrapper.listeners.forEach {
                it.onPlayerErrorChanged(error)
            }
        }

        @JvmStatic
        fun dispatchCues(wrapper: MediaPlayerWrapper, duration: Duration) {
            // The lookup time is shifted by the current item's clipping start, because side-loaded
            // cues are looked up on the unclipped timeline. Example: a clip start of 10000 ms and
            // a given time of 5 s means cues are read at 15 s. Without clipping data, the given
            // time is used as is.
            val adjustedDuration = wrapper.innerPlayer.currentMediaItem?.clippingConfiguration?.startPositionMs?.let {
                Duration.ofMillis(it) + duration
            } ?: duration

            // Only selected side-loaded tracks contribute. Each cue keeps its text and nothing
            // else, so any other property of the cues returned by getCuesAt is dropped.
            val tracks = wrapper.textTracks.filter { it.isSelected }
            val cues = mutableListOf<Cue>()
            tracks.forEach { track ->
                cues.addAll(track.getCuesAt(adjustedDuration).map {
                    Cue.Builder()
                        .setText(it.text)
                        .build()
                })
            }

            // Side-loaded cues come first, followed by innerPlayer's current cues. The
            // presentation time uses the unshifted time converted to microseconds. Example: 2 s
            // plus 500000000 ns gives 2500000 µs.
            val newCueGroup = CueGroup(cues + wrapper.innerPlayer.currentCues.cues,
                (duration.seconds.toDuration(DurationUnit.SECONDS) + duration.nano.toDuration(DurationUnit.NANOSECONDS)).inWholeMicroseconds)
            // Only the cue lists are compared. If the cues are unchanged, nothing is dispatched
            // and currentCueGroup keeps its earlier presentation time. Listeners are notified only
            // when the visible cues change.
            if (newCueGroup.cues != wrapper.currentCueGroup.cues) {
                wrapper.currentCueGroup = newCueGroup
                wrapper.listeners.forEach {
                    it.onCues(newCueGroup)
                }
            }
        }
    }
}
