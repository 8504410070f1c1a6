/*
 * Wraps a MediaPlayer as a media3 Player that merges side-loaded text tracks and prefers
 * MediaPlayerException errors. Almost every call is passed to innerPlayer unchanged. The inner
 * player's events reach this wrapper's own listeners through proxyListener, a dynamic
 * Player.Listener that rewrites track and error events before fanning them out. Text tracks are
 * held in textTracks. Their selection is driven by setTrackSelectionParameters, and they are
 * appended to every Tracks object handed out. Internal helpers turn selected tracks' cues at a
 * position into onCues events, pushes external errors and picks initial subtitles, and release
 * cancels the subtitle job and detaches both listeners before releasing innerPlayer.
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
import com.peldavo.nplayer.sdk.extensions.subtitleTracks
import com.peldavo.nplayer.sdk.extensions.selectTrack
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job

/**
 * context is used as a Context for getSystemService in selectDefaultSubtitleTrack. innerPlayer
 * receives every delegated call and is released together with this wrapper.
 */
class ForwardingSubtitlePlayer(
    internal val context: MediaPlaybackService,
    internal val innerPlayer: MediaPlayer
) : Player {

    /**
     * Built with this wrapper. It is registered on innerPlayer in init and removed in release, in
     * the same order as proxyListener.
     */
    internal val componentListener = ComponentListener(this)

    // Listeners registered through addListener
    internal val listeners = mutableSetOf<Player.Listener>()

    /**
     * A java.lang.reflect.Proxy implementing Player.Listener and registered on innerPlayer, so
     * each inner event arrives here as a reflective call. Methods whose names start with "on" are
     * callbacks and are fanned out to listeners, returning Unit. equals compares by identity, so
     * removeListener on innerPlayer finds the proxy. Any other method routed through the proxy,
     * such as hashCode or toString, is answered by invoking it on innerPlayer.
     */
    val proxyListener = Proxy.newProxyInstance(
        Player.Listener::class.java.classLoader,
        arrayOf<Class<*>>(Player.Listener::class.java)
    ) { proxy, method, args ->
        if (method.name.startsWith("on")) {
            when (method.name) {
                "onTracksChanged" -> {
                    // A missing or non-Tracks argument drops the event, so no listener is told.
                    val tracks = (args[0] as? Tracks) ?: return@newProxyInstance Unit
                    for (listener in listeners) {
                        // Only supported groups from the inner player are kept. Then one synthetic
                        // group per textTracks entry is appended. For example, inner video, audio
                        // and an unsupported text group become video, audio and the side-loaded
                        // text groups. This is the same shape that getCurrentTracks returns.
                        val supportedTracks = Tracks(tracks.groups.filter { it.isSupported })
                        listener.onTracksChanged(
                            Tracks(supportedTracks.groups + buildTextTracks().groups)
                        )
                    }
                }

                "onPlayerError" -> {
                    var error = args[0] as? PlaybackException
                    if (error != null) {
                        // Prefer a MediaPlayerException from the cause chain, if any
                        var cause = error.cause
                        // Walks the cause chain to the first MediaPlayerException. For example, a
                        // PlaybackException caused by an IOException that was caused by a
                        // MediaPlayerException is reported as that MediaPlayerException. If the
                        // chain ends with none, cause is null and the original error is kept.
                        while (cause != null && cause !is MediaPlayerException) {
                            cause = cause.cause
                        }
                        if (cause != null) {
                            // Passing this to onPlayerError in setPlayerError only compiles if
                            // MediaPlayerException is a PlaybackException, so the cast holds.
                            error = cause as PlaybackException
                        }
                        for (listener in listeners) {
                            // A null or non-PlaybackException argument skips this block, so
                            // onPlayerError is never sent with null.
                            listener.onPlayerError(error)
                        }
                    }
                }

                "onPlayerErrorChanged" -> {
                    // Unlike onPlayerError, a null error is still forwarded below, which lets
                    // listeners learn that the error was cleared.
                    var error = args[0] as? PlaybackException
                    if (error != null) {
                        var cause = error.cause
                        while (cause != null && cause !is MediaPlayerException) {
                            cause = cause.cause
                        }
                        if (cause != null) {
                            error = cause as PlaybackException
                        }
                    }
                    for (listener in listeners) {
                        listener.onPlayerErrorChanged(error)
                    }
                }

                "onEvents" -> {
                    for (listener in listeners) {
                        listener.onEvents(this@ForwardingSubtitlePlayer, args[1] as Player.Events)
                    }
                }

                else -> {
                    // Notify the listeners
                    for (listener in listeners) {
                        // Every other callback is forwarded with its original arguments. A
                        // callback without arguments arrives with a null args array, so an empty
                        // array is spread instead.
                        method.invoke(listener, *(args ?: emptyArray()))
                    }
                }
            }
            // Listener callbacks return void, so the handler yields Unit for every "on" method.
            Unit
        } else if (method.name == "equals") {
            proxy === args[0]
        } else {
            method.invoke(innerPlayer, *(args ?: emptyArray()))
        }
    } as Player.Listener

    /**
     * An error pushed through setPlayerError. While it is non-null, it takes priority over the
     * inner player's error in getPlayerError.
     */
    private var playerError: MediaPlayerException? = null
    /**
     * Side-loaded subtitle tracks. Each entry's isSelected flag is the only selection state for
     * these tracks, and it is read by buildTextTracks and updateCues.
     */
    internal val textTracks = ArrayList<TextTrack>()
    /**
     * The last cue group sent through onCues. It starts empty, so the first non-empty cue list
     * always produces an event.
     */
    internal var currentCues: CueGroup = CueGroup.EMPTY_TIME_ZERO

    /**
     * Guards release so that the listeners are removed and innerPlayer is released at most once.
     */
    private var released = false

    var job: Job? = null

    init {
        // Registering both listeners here means inner events start flowing as soon as the wrapper
        // exists, even before any listener is added.
        innerPlayer.addListener(componentListener)
        innerPlayer.addListener(proxyListener)
    }

    override fun release() {
        // A second call returns immediately, so innerPlayer.release is not called again.
        if (released) return
        released = true
        job?.cancel()

        // The listeners are detached before the inner release, so events raised while innerPlayer
        // shuts down are not relayed to this wrapper's listeners.
        innerPlayer.removeListener(componentListener)
        innerPlayer.removeListener(proxyListener)
        innerPlayer.release()
    }

    override fun addListener(listener: Player.Listener) {
        // listeners is a set, so adding the same listener twice still delivers each event to it
        // once.
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun getCurrentTracks(): Tracks {
        // Built the same way as the proxied onTracksChanged: supported inner groups first, then
        // one group per text track, in textTracks order.
        val supportedTracks = Tracks(innerPlayer.currentTracks.groups.filter { it.isSupported })
        return Tracks(supportedTracks.groups + buildTextTracks().groups)
    }

    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) {
        // First clears every text selection. A text track stays selected only if the new
        // parameters still name it.
        for (track in textTracks) {
            track.isSelected = false
        }
        for ((trackGroup, _) in parameters.overrides) {
            // Matching is by TrackGroup id. Every text track sharing that id is selected, and
            // overrides of other types leave text tracks untouched.
            if (trackGroup.type == C.TRACK_TYPE_TEXT) {
                for (track in textTracks) {
                    if (track.id == trackGroup.id) {
                        track.isSelected = true
                    }
                }
            }
        }

        // Read before the parameters are passed on, so the inner groups in this event reflect
        // innerPlayer's state at this moment, while the text groups already show the new
        // selection.
        val tracks = currentTracks
        for (listener in listeners) {
            listener.onTracksChanged(tracks)
        }
        // The full parameters, including text overrides, still go to innerPlayer.
        innerPlayer.trackSelectionParameters = parameters
    }

    override fun getAudioSessionId(): Int {
        return innerPlayer.audioSessionId
    }

    override fun getPlayerError(): PlaybackException? {
        // An error from setPlayerError wins. Otherwise the inner error is unwrapped like in the
        // proxy.
        if (playerError != null) return playerError
        val error = innerPlayer.playerError

        if (error != null) {
            // Same cause-chain walk as the proxy. Returns the first MediaPlayerException found, or
            // the inner error itself if the chain has none.
            var cause = error.cause
            while (cause != null && cause !is MediaPlayerException) {
                cause = cause.cause
            }
            if (cause != null) {
                return cause as PlaybackException
            }
            return error
        }
        return null
    }

    override fun getApplicationLooper(): Looper {
        return innerPlayer.applicationLooper
    }

    /**
     * The playlist, transport, seek, volume and surface calls from here down are passed to
     * innerPlayer unchanged. The events they cause come back through proxyListener.
     */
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

    override fun replaceMediaItems(
        fromIndex: Int,
        toIndex: Int,
        mediaItems: MutableList<MediaItem>
    ) {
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

    override fun play() {
        innerPlayer.play()
    }

    override fun pause() {
        innerPlayer.pause()
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        // Kotlin property syntax, which calls the inner setter.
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

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        innerPlayer.seekTo(mediaItemIndex, positionMs)
    }

    override fun getSeekBackIncrement(): Long {
        return innerPlayer.getSeekBackIncrement()
    }

    override fun seekBack() {
        innerPlayer.seekBack()
    }

    override fun getSeekForwardIncrement(): Long {
        return innerPlayer.getSeekForwardIncrement()
    }

    override fun seekForward() {
        innerPlayer.seekForward()
    }

    override fun hasPreviousMediaItem(): Boolean {
        return innerPlayer.hasPreviousMediaItem()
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

    override fun hasNextMediaItem(): Boolean {
        return innerPlayer.hasNextMediaItem()
    }

    override fun seekToNextMediaItem() {
        innerPlayer.seekToNextMediaItem()
    }

    override fun seekToNext() {
        innerPlayer.seekToNext()
    }

    /**
     * Playback parameters are not inspected here. Speed changes are reported back to listeners
     * only through the proxied callbacks.
     */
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

    /**
     * Returns whatever innerPlayer holds, which includes any text overrides passed in
     * setTrackSelectionParameters.
     */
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
        return innerPlayer.getDuration()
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

    override fun setVolume(volume: Float) {
        innerPlayer.volume = volume
    }

    override fun getVolume(): Float {
        return innerPlayer.volume
    }

    override fun mute() {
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
        return innerPlayer.videoSize
    }

    override fun getSurfaceSize(): Size {
        return innerPlayer.surfaceSize
    }

    /**
     * While a text track is selected, returns the merged group built in updateCues and stored in
     * currentCues. Otherwise returns the inner player's cues.
     */
    override fun getCurrentCues(): CueGroup {
        return if (textTracks.any { it.isSelected }) currentCues else innerPlayer.currentCues
    }

    override fun getDeviceInfo(): DeviceInfo {
        return innerPlayer.deviceInfo
    }

    override fun getDeviceVolume(): Int {
        return innerPlayer.getDeviceVolume()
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

    override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        innerPlayer.setAudioAttributes(audioAttributes, handleAudioFocus)
    }

    /**
     * Turns each TextTrack into a one-format Tracks.Group so that text tracks look like ordinary
     * media3 tracks to listeners and callers of getCurrentTracks.
     */
    private fun buildTextTracks(): Tracks {
        return Tracks(
            textTracks.map {
                // The track's id becomes the group id. This is what setTrackSelectionParameters
                // matches overrides against. The mime type is used both as the sample MIME type
                // and as the codecs string.
                val trackGroup = TrackGroup(
                    it.id,
                    Format.Builder()
                        .setSampleMimeType(it.mimeType)
                        .setCodecs(it.mimeType)
                        .setLanguage(it.language)
                        .setLabel(it.label)
                        .setSelectionFlags(it.selectionFlags)
                        .build()
                )
                // The group is non-adaptive. Its single format is always reported as handled, and
                // its selected flag mirrors isSelected.
                Tracks.Group(
                    trackGroup,
                    false,
                    intArrayOf(C.FORMAT_HANDLED),
                    booleanArrayOf(it.isSelected)
                )
            }
        )
    }

        /**
         * Selects the default subtitle tracks of [player]: every track flagged as default and
         * every forced track in the [CaptioningManager] locale's language. If there is none, the
         * best auto-select track is selected, preferring one in that language.
         */
        internal fun selectDefaultSubtitleTrack() {
            val player = this
            // context must supply the captioning system service. Its locale may be null, in which
            // case the device default locale is used.
            val captioningManager =
                player.context.getSystemService(Context.CAPTIONING_SERVICE) as CaptioningManager

            val preferredLocale = captioningManager.locale ?: Locale.getDefault()

            // Starts below the lowest score of 1, so the first auto-select track is always taken.
            var highestTrackScore = -1
            var bestAutoSelectTrack: Track? = null

            val tracksToSelect = mutableListOf<Track>()

            for (track in player.subtitleTracks) {
                val format = track.format
                val isDefault = format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0
                val isForced = format.selectionFlags and C.SELECTION_FLAG_FORCED != 0
                val isAutoSelect = format.selectionFlags and C.SELECTION_FLAG_AUTOSELECT != 0
                // Matches if format.language equals either the three-letter or the two-letter
                // language code of the locale.
                val isLanguageMatch =
                    preferredLocale.isO3Language == format.language || preferredLocale.language == format.language

                // Branch order matters. A default track is never scored for auto-select, and a
                // forced track in another language falls through to the auto-select check.
                when {
                    isDefault -> tracksToSelect.add(track)
                    isForced && isLanguageMatch -> tracksToSelect.add(track)
                    isAutoSelect -> {
                        // A language match scores 2, otherwise 1. Because the comparison is
                        // strict, the first track wins among equal scores. For example, with an
                        // English locale, tracks fr(auto) then en(auto) pick en, and en(auto) then
                        // en(auto) pick the first.
                        val newTrackScore = if (isLanguageMatch) 2 else 1
                        if (newTrackScore > highestTrackScore) {
                            highestTrackScore = newTrackScore
                            bestAutoSelectTrack = track
                        }
                    }
                }
            }

            // Auto-select is only a fallback. It is ignored as soon as any default or matching
            // forced track was found.
            if (tracksToSelect.isEmpty() && bestAutoSelectTrack != null) {
                tracksToSelect.add(bestAutoSelectTrack)
            }

            for (track in tracksToSelect) {
                // Each chosen track is selected in turn through the selectTrack extension, so
                // several tracks can end up selected.
                player.selectTrack(track)
            }
        }

        /**
         * _position is the playback position within the current media item. It is shifted by the
         * clipping start to look up cues, while the unshifted value becomes the group's
         * presentation time.
         */
        internal fun updateCues(_position: Duration) {
            val player = this
            val currentMediaItem = player.innerPlayer.currentMediaItem
            val currentClippingConfiguration = currentMediaItem?.clippingConfiguration

            // Offset the position by the clipping start of the current MediaItem.
            val position = if (currentMediaItem != null && currentClippingConfiguration != null) {
                // For example, a clip that starts at 10000 ms and a position of 5 s look up text
                // cues at 15 s.
                Duration.ofMillis(currentClippingConfiguration.startPositionMs).plus(_position)
            } else _position

            // Only selected text tracks contribute cues. If none is selected, just the inner cues
            // are used.
            val textTracksToBeUpdated = player.textTracks.filter { it.isSelected }
            val textTracksCues = textTracksToBeUpdated.map {
                val cues = it.getCuesAt(position)
                cues.map {
                    // Each cue is rebuilt with its text only, so any other attributes of the cues
                    // returned by getCuesAt are not carried over.
                    Cue.Builder()
                        .setText(it.text)
                        .build()
                }
            }.flatten()

            val currentCues = player.innerPlayer.currentCues
            // Text-track cues come first, followed by the inner player's current cues.
            val allCues = textTracksCues + currentCues.cues
            val cueGroup = CueGroup(
                allCues,
                (_position.seconds.toDuration(DurationUnit.SECONDS) +
                    _position.nano.toDuration(DurationUnit.NANOSECONDS)).inWholeMicroseconds
            )

            // Compares cue lists by equality and ignores the time. Listeners are notified only
            // when the visible cues change, so repeated calls at different positions with the same
            // cues send nothing.
            if (cueGroup.cues != player.currentCues.cues) {
                player.currentCues = cueGroup
                for (listener in player.listeners) {
                    listener.onCues(cueGroup)
                }
            }
        }

        internal fun setPlayerError(f: MediaPlayerException?) {
            val player = this
            // Stored first so that getPlayerError already returns this error when listeners react.
            // Passing null clears it, and getPlayerError falls back to the inner player.
            player.playerError = f
            if (f != null) {
                // onPlayerError is sent only for a non-null error, and before
                // onPlayerErrorChanged.
                for (listener in player.listeners) {
                    listener.onPlayerError(f)
                }
            }
            // onPlayerErrorChanged always fires, including with null, so listeners can also
            // observe the error being cleared.
            for (listener in player.listeners) {
                listener.onPlayerErrorChanged(f)
            }
        }

}
