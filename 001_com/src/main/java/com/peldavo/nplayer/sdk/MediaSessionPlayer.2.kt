/*
 * Exposes a VLC-backed MediaPlayer as a media3 Player. Most calls and properties are handed
 * straight to the inner player cast to Player, while side-loaded subtitle tracks, subtitle cues
 * and unwrapped errors are added on top. The init block registers two listeners on the inner
 * player. The component listener takes NPlayer callbacks (media info, subtitles, position ticks,
 * errors) that fill textTracks, pick preferred subtitles and push cues. A reflective proxy relays
 * Player.Listener callbacks to this player's own listener set after rewriting errors, tracks and
 * the event source. textTracks is the shared state: it is merged into every reported Tracks, its
 * isSelected flags drive cue lookup, and selection changes rewrite those flags.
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
import com.peldavo.nplayer.sdk.extensions.getSubtitleTracks
import com.peldavo.nplayer.sdk.extensions.selectTrack
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC

/**
 * Wraps innerPlayer, which is used directly as a source of NPlayer.Listener callbacks and, through
 * casts, as a Player and an NPlayer; each cast throws ClassCastException if the instance does not
 * implement that type. context supplies the captioning system service and is passed to subtitle
 * track extraction.
 */
class MediaSessionPlayer(
    val context: MediaPlaybackService,
    private val innerPlayer: MediaPlayer
) : Player {

    /**
     * Cancels any running track extraction before the listeners are removed, so a pending
     * extraction is stopped. The inner player is released last, after both listeners added in init
     * are unregistered.
     */
    override fun release() {
        job?.cancel()
        innerPlayer.removeListener(componentListener)
        (innerPlayer as Player).removeListener(proxyListener)
        (innerPlayer as Player).release()
    }

    /**
     * Kept in a field so that release removes the same instance that init added.
     */
    private val componentListener = ComponentListener()

    /**
     * Receives the inner player's own callbacks, which carry data the Player interface lacks:
     * media info for embedded tracks, side-loaded subtitle sets, raw position ticks and typed
     * errors.
     */
    private inner class ComponentListener : NPlayer.Listener {
        override fun onMediaInfoChanged(mediaInfo: MediaInfo?) {
            // Tracks of the previous media are dropped synchronously. Until the coroutine below
            // finishes, getCurrentTracks and updateCues see no side-loaded text tracks.
            textTracks.clear()
            // A fresh scope on the main dispatcher is built for every media change. Only the Job
            // returned by launch is kept, in job, and that is what the next change and release
            // cancel.
            val scope = CoroutineScope(Job() + Dispatchers.Main + CoroutineName("TrackHandler"))
            this@MediaSessionPlayer.job?.cancel()
            // Only LocalMediaInfo gets embedded tracks extracted. For any other MediaInfo, or for
            // null, the coroutine ends at once and textTracks stays empty.
            this@MediaSessionPlayer.job = scope.launch {
                (mediaInfo as? LocalMediaInfo)?.run {
                    // The LibVLC instance is read from the inner player by the name "_lvlc"
                    // through getPrivate, which requires innerPlayer to be an NPlayer.
                    val libVLC = (innerPlayer as NPlayer).getPrivate<LibVLC>("_lvlc")
                    // Extracted tracks are appended, and only then are preferred subtitles chosen,
                    // so the choice sees every text track now present.
                    extractTrack(context, libVLC, mediaInfo)
                        .also { textTracks.addAll(it) }
                    this@MediaSessionPlayer.selectPreferredSubtitles()
                }
            }
        }

        // Does anything only when the inner player is an NPlayerSubtitle; otherwise the set is
        // ignored. Tracks built from the subtitles and from the cache are appended to textTracks
        // without clearing it first. Subtitle preference is then applied again over the whole
        // list.
        override fun onSubtitles(subtitlesFlow: Set<Subtitle>) {
            (innerPlayer as? NPlayerSubtitle)
                ?.run {
                    textTracks.addAll(
                        subtitlesFlow.toTextTracks(
                            context
                        ) + subtitlesFlow.toTextTracksFromCache(context)
                    )
                    selectPreferredSubtitles()
                }
        }

        // Errors arriving here are stored and announced through updateError, apart from the errors
        // that reach listeners through the proxy.
        override fun onPlayerError(error: MediaPlayerException?) {
            updateError(error)
        }

        // Each position tick, in milliseconds, drives cue lookup; length is not used.
        override fun onPosition(time: Long, length: Long) {
            updateCues(Duration.ofMillis(time))
        }
    }

    /**
     * Builds the cue group for a playback position and notifies listeners only when the list of
     * cues differs from the last one. Cues come from every selected side-loaded track, followed by
     * the inner player's own current cues. Side-loaded cues keep only their text, so any position
     * or style they had is not carried over.
     */
    private fun updateCues(time: Duration) {
        val currentMediaItem = (innerPlayer as Player).currentMediaItem
        val clippingConfiguration = currentMediaItem?.clippingConfiguration
        // Text track cues are looked up on the unclipped media timeline
        val currentTime = if(clippingConfiguration  == null) {
            time
        } else {
            // Example: with a clip whose startPositionMs is 30000 and a tick at 5000 ms, cues are
            // looked up at 35000 ms.
            val offset = Duration.ofMillis(clippingConfiguration.startPositionMs)
            offset.plus(time)
        }
        // Several tracks may be selected at once; their cues are concatenated in textTracks order.
        val textTrack = textTracks.filter { it.isSelected }
        val cues = textTrack
            .flatMap { it.getCuesAt(currentTime) }
            .map { Cue.Builder().setText(it.text).build() } +
                (innerPlayer as Player).currentCues.cues
        // The group's time uses the clip-relative tick, not the lookup time. Example: 1.5 s is 1 s
        // plus 500000000 ns, which gives 1500000 µs.
        val newCues = CueGroup(
            cues,
            (time.seconds.toDuration(DurationUnit.SECONDS) +
                    time.nano.toDuration(DurationUnit.NANOSECONDS)).inWholeMicroseconds
        )
        // Only the cue lists are compared. A tick with identical cues sends no onCues and leaves
        // the older presentation time in currentCues.
        if (newCues.cues != currentCues.cues) {
            currentCues = newCues
            listeners.forEach { listener ->
                listener.onCues(currentCues)
            }
        }
    }

    /**
     * Being a set, it registers a listener added twice only once. mutableSetOf keeps insertion
     * order, which is the order callbacks are delivered in. Listeners added to this player are
     * kept only here and are never passed to the inner player.
     */
    private val listeners = mutableSetOf<Player.Listener>()

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    // Forwards callbacks of the inner player to the registered listeners and
    // any other calls on the proxy to the inner player
    private val proxyListener: Player.Listener = Proxy.newProxyInstance(
        Player.Listener::class.java.classLoader,
        arrayOf(Player.Listener::class.java),
        ::handleListenerInvocation
    ) as Player.Listener

    /**
     * Backs the proxy listener. Callbacks (names starting with "on") go to this player's own
     * listeners, after errors are unwrapped and track lists are merged. equals compares by identity,
     * and every other call, such as hashCode or toString, is answered by the inner player.
     */
    private fun handleListenerInvocation(
        proxy: Any,
        method: Method,
        args: Array<out Any>?
    ): Any? {
        // Dispatch is by method name, so every overload sharing a name takes the same branch.
        val methodName = method.name
        // Prefers a MediaPlayerException from the cause chain over the wrapping error
        fun Throwable?.cause(): PlaybackException? {
            val ex = this
            var cause = ex?.cause
            // Example: for an error whose cause chain is an IOException and then a
            // MediaPlayerException, the loop stops at the MediaPlayerException and returns it if
            // it is a PlaybackException. With no MediaPlayerException in the chain, cause ends
            // null and the error itself is returned.
            while (cause != null) {
                if (cause is MediaPlayerException) {
                    break
                }
                cause = cause.cause
            }
            return cause as? PlaybackException ?: (ex as? PlaybackException)
        }
        // Every callback returns Unit to the proxy, because Player.Listener callbacks have no
        // result.
        if (methodName.startsWith("on")) {
            // Four callbacks are rewritten below; every other callback is invoked reflectively on
            // each listener with the inner player's arguments unchanged.
            when (methodName) {
                "onPlayerError" -> {
                    (args?.get(0) as? PlaybackException)?.apply {
                        // The receiver is already a PlaybackException, so the fallback in cause()
                        // makes the result non-null. A callback whose first argument is not a
                        // PlaybackException reaches no listener.
                        val transformedError = cause()
                        listeners.forEach { listener ->
                            listener.onPlayerError(transformedError)
                        }
                    }

                }

                "onPlayerErrorChanged" -> {
                    // A null error is passed on as null, which tells listeners the error was
                    // cleared.
                    val playerError = args?.get(0) as? PlaybackException
                    val transformedError = (playerError)?.cause() ?: playerError
                    listeners.forEach { listener ->
                        listener.onPlayerErrorChanged(transformedError)
                    }
                }

                "onTracksChanged" -> {
                    // A call without a Tracks argument returns without notifying anyone.
                    val tracks = args?.get(0) as? Tracks ?: return Unit
                    // Unsupported groups are removed and side-loaded text groups appended. The
                    // merged Tracks is rebuilt for each listener, so each one reads textTracks at
                    // its own moment of delivery.
                    listeners.forEach { listener ->
                        val actualTracks = tracks
                            .groups
                            .filter { it.isSupported }
                            .let { Tracks(it) }

                        // Uses the same merge as getCurrentTracks, so tracks reported by callback
                        // and by query agree.
                        val textTracks = buildTextTracks()

                        listener.onTracksChanged(
                            Tracks(
                                actualTracks.groups + textTracks.groups
                            )
                        )
                    }
                }

                // Listeners are handed this player rather than the inner one.
                "onEvents" -> listeners.forEach { listener ->
                    listener.onEvents(this, args?.get(1) as Player.Events)
                }

                else -> listeners.forEach { listener ->
                    method.invoke(listener, *(args ?: arrayOf()))
                }

            }
            return Unit
        } else {
            if (methodName == "equals") return proxy === args?.get(0)
            return method.invoke(innerPlayer, *(args ?: arrayOf()))
        }
    }

    /**
     * Groups the inner player marks unsupported are hidden, and side-loaded groups always follow
     * the inner ones, one per entry of textTracks. Example: two supported inner groups and three
     * text tracks give five groups.
     */
    override fun getCurrentTracks(): Tracks {
        val actualTracks = (innerPlayer as Player).currentTracks
            .groups
            .filter { it.isSupported }
            .let { Tracks(it) }

        val textTracks = buildTextTracks()

        return Tracks(
            actualTracks.groups + textTracks.groups
        )
    }

    // Exposes the side-loaded text tracks as track groups of the player
    private fun buildTextTracks(): Tracks {
        // Each text track becomes a non-adaptive group holding one format, reported as
        // FORMAT_HANDLED, with its selected flag mirroring isSelected. textTrack.id becomes the
        // group id, which setTrackSelectionParameters matches overrides against. The mime type
        // fills both the sample MIME type and codecs. With no text tracks, an empty Tracks is
        // returned.
        return textTracks.map { textTrack ->
            val format = Format.Builder()
                .setSampleMimeType(textTrack.mimeType)
                .setCodecs(textTrack.mimeType)
                .setLanguage(textTrack.language)
                .setLabel(textTrack.label)
                .setSelectionFlags(textTrack.selectionFlags)
                .build()

            Tracks.Group(
                TrackGroup(
                    textTrack.id,
                    format
                ),
                false,
                intArrayOf(C.FORMAT_HANDLED),
                booleanArrayOf(textTrack.isSelected)
            )
        }.let { Tracks(it) }
    }

    /**
     * Last error from the component listener. getPlayerError returns it ahead of the inner
     * player's error, and it changes only through updateError.
     */
    private var error: MediaPlayerException? = null
    /**
     * A non-null error raises onPlayerError and then onPlayerErrorChanged. A null one raises only
     * onPlayerErrorChanged(null), which clears the error for listeners.
     */
    private fun updateError(error: MediaPlayerException?) {
        this.error = error
        error?.also {
            listeners.forEach { listener ->
                listener.onPlayerError(error)
            }
        }

        listeners.forEach { listener ->
            listener.onPlayerErrorChanged(error)
        }
    }

    /**
     * Side-loaded text tracks of the current media. They are filled by the extraction coroutine on
     * Dispatchers.Main and by onSubtitles, and read by track reporting, cue lookup and selection.
     */
    private val textTracks = mutableListOf<TextTrack>()

    /**
     * Selection is rebuilt from scratch: every text track is deselected, then each text-type
     * override whose group id equals a track id selects that track. Example: overrides for text
     * groups "a" and "b" select both, while parameters with no text override leave all side-loaded
     * tracks off.
     */
    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) {
        textTracks.forEach {
            it.isSelected = false
        }

        parameters.overrides.entries.forEach { entry ->
            if (entry.key.type == C.TRACK_TYPE_TEXT) {
                textTracks.forEach { track ->
                    if (track.id == entry.key.id) {
                        track.isSelected = true
                    }
                }
            }
        }

        // Listeners hear the new merged tracks before the inner player receives the parameters.
        // Those parameters are forwarded whole, text overrides included.
        val currentTracks = currentTracks
        listeners.forEach { listener ->
            listener.onTracksChanged(currentTracks)
        }

        (innerPlayer as Player).trackSelectionParameters = parameters
    }

    /**
     * Returns the stored component error first, without unwrapping it. Otherwise the inner
     * player's error is replaced by the first MediaPlayerException in its cause chain when that is
     * a PlaybackException, or returned as is. Returns null when neither error exists.
     */
    override fun getPlayerError(): PlaybackException? {
        fun Throwable?.cause(): PlaybackException? {
            val ex = this
            var cause = ex?.cause
            while (cause != null) {
                if (cause is MediaPlayerException) {
                    break
                }
                cause = cause.cause
            }
            return cause as? PlaybackException
        }

        // This return, and the ones inside the let below, leave getPlayerError itself rather than
        // the lambda.
        error?.also { return it }

       return (innerPlayer as Player).playerError?.let { error ->
            error.cause()?.also { return it }
            return error
        }
    }

    /**
     * Methods from here on that carry no comment of their own hand the call or property to the
     * inner player unchanged. Playback state, timeline, position and commands are therefore those
     * of innerPlayer.
     */
    override fun getApplicationLooper(): Looper {
        return (innerPlayer as Player).applicationLooper
    }

    /**
     * Playlist edits go straight to the inner player. The contents of textTracks change only
     * through onMediaInfoChanged and onSubtitles.
     */
    override fun setMediaItems(mediaItems: MutableList<MediaItem>) {
        return (innerPlayer as Player).setMediaItems(
            mediaItems
        )
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
        return (innerPlayer as Player).setMediaItems(
            mediaItems,
            resetPosition
        )
    }

    override fun setMediaItems(
        mediaItems: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ) {
        return (innerPlayer as Player).setMediaItems(
            mediaItems,
            startIndex,
            startPositionMs
        )
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        return (innerPlayer as Player).setMediaItem(
            mediaItem
        )
    }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        return (innerPlayer as Player).setMediaItem(
            mediaItem,
            startPositionMs
        )
    }

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        return (innerPlayer as Player).setMediaItem(
            mediaItem,
            resetPosition
        )
    }

    override fun addMediaItem(mediaItem: MediaItem) {
        return (innerPlayer as Player).addMediaItem(
            mediaItem
        )
    }

    override fun addMediaItem(index: Int, mediaItem: MediaItem) {
        return (innerPlayer as Player).addMediaItem(
            index,
            mediaItem
        )
    }

    override fun addMediaItems(mediaItems: MutableList<MediaItem>) {
        return (innerPlayer as Player).addMediaItems(
            mediaItems
        )
    }

    override fun addMediaItems(index: Int, mediaItems: MutableList<MediaItem>) {
        return (innerPlayer as Player).addMediaItems(
            index,
            mediaItems
        )
    }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) {
        return (innerPlayer as Player).moveMediaItem(
            currentIndex,
            newIndex
        )
    }

    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) {
        return (innerPlayer as Player).moveMediaItems(
            fromIndex,
            toIndex,
            newIndex
        )
    }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        return (innerPlayer as Player).replaceMediaItem(
            index,
            mediaItem
        )
    }

    override fun replaceMediaItems(
        fromIndex: Int,
        toIndex: Int,
        mediaItems: MutableList<MediaItem>
    ) {
        return (innerPlayer as Player).replaceMediaItems(
            fromIndex,
            toIndex,
            mediaItems
        )
    }

    override fun removeMediaItem(index: Int) {
        return (innerPlayer as Player).removeMediaItem(
            index
        )
    }

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        return (innerPlayer as Player).removeMediaItems(
            fromIndex,
            toIndex
        )
    }

    override fun clearMediaItems() {
        return (innerPlayer as Player).clearMediaItems()
    }

    /**
     * Availability is the inner player's alone; this wrapper adds no command of its own, even for
     * its side-loaded tracks.
     */
    override fun isCommandAvailable(command: Int): Boolean {
        return (innerPlayer as Player).isCommandAvailable(
            command
        )
    }

    override fun canAdvertiseSession(): Boolean {
        return (innerPlayer as Player).canAdvertiseSession()
    }

    override fun getAvailableCommands(): Player.Commands {
        return (innerPlayer as Player).availableCommands
    }

    override fun prepare() {
        return (innerPlayer as Player).prepare()
    }

    override fun getPlaybackState(): Int {
        return (innerPlayer as Player).playbackState
    }

    override fun getPlaybackSuppressionReason(): Int {
        return (innerPlayer as Player).playbackSuppressionReason
    }

    override fun isPlaying(): Boolean {
        return (innerPlayer as Player).isPlaying
    }

    override fun play() {
        return (innerPlayer as Player).play()
    }

    override fun pause() {
        return (innerPlayer as Player).pause()
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        return (innerPlayer as Player).setPlayWhenReady(
            playWhenReady
        )
    }

    override fun getPlayWhenReady(): Boolean {
        return (innerPlayer as Player).playWhenReady
    }

    override fun setRepeatMode(repeatMode: Int) {
        return (innerPlayer as Player).setRepeatMode(
            repeatMode
        )
    }

    override fun getRepeatMode(): Int {
        return (innerPlayer as Player).repeatMode
    }

    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) {
        return (innerPlayer as Player).setShuffleModeEnabled(
            shuffleModeEnabled
        )
    }

    override fun getShuffleModeEnabled(): Boolean {
        return (innerPlayer as Player).shuffleModeEnabled
    }

    override fun isLoading(): Boolean {
        return (innerPlayer as Player).isLoading
    }

    override fun seekToDefaultPosition() {
        return (innerPlayer as Player).seekToDefaultPosition()
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        return (innerPlayer as Player).seekToDefaultPosition(
            mediaItemIndex
        )
    }

    override fun seekTo(positionMs: Long) {
        return (innerPlayer as Player).seekTo(
            positionMs
        )
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        return (innerPlayer as Player).seekTo(
            mediaItemIndex,
            positionMs
        )
    }

    override fun getSeekBackIncrement(): Long {
        return (innerPlayer as Player).seekBackIncrement
    }

    override fun seekBack() {
        return (innerPlayer as Player).seekBack()
    }

    override fun getSeekForwardIncrement(): Long {
        return (innerPlayer as Player).seekForwardIncrement
    }

    override fun seekForward() {
        return (innerPlayer as Player).seekForward()
    }

    override fun hasPreviousMediaItem(): Boolean {
        return (innerPlayer as Player).hasPreviousMediaItem()
    }

    override fun seekToPreviousWindow() {
        return (innerPlayer as Player).seekToPreviousWindow()
    }

    override fun seekToPreviousMediaItem() {
        return (innerPlayer as Player).seekToPreviousMediaItem()
    }

    override fun getMaxSeekToPreviousPosition(): Long {
        return (innerPlayer as Player).maxSeekToPreviousPosition
    }

    override fun seekToPrevious() {
        return (innerPlayer as Player).seekToPrevious()
    }

    override fun hasNext(): Boolean {
        return (innerPlayer as Player).hasNext()
    }

    override fun hasNextWindow(): Boolean {
        return (innerPlayer as Player).hasNextWindow()
    }

    override fun hasNextMediaItem(): Boolean {
        return (innerPlayer as Player).hasNextMediaItem()
    }

    override fun next() {
        return (innerPlayer as Player).next()
    }

    override fun seekToNextWindow() {
        return (innerPlayer as Player).seekToNextWindow()
    }

    override fun seekToNextMediaItem() {
        return (innerPlayer as Player).seekToNextMediaItem()
    }

    override fun seekToNext() {
        return (innerPlayer as Player).seekToNext()
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        return (innerPlayer as Player).setPlaybackParameters(
            playbackParameters
        )
    }

    override fun setPlaybackSpeed(speed: Float) {
        return (innerPlayer as Player).setPlaybackSpeed(
            speed
        )
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return (innerPlayer as Player).playbackParameters
    }

    override fun stop() {
        return (innerPlayer as Player).stop()
    }

    /**
     * Read back from the inner player. The wrapper keeps no copy of the parameters, only the
     * isSelected flags they produced on textTracks.
     */
    override fun getTrackSelectionParameters(): TrackSelectionParameters {
        return (innerPlayer as Player).trackSelectionParameters
    }

    override fun getMediaMetadata(): MediaMetadata {
        return (innerPlayer as Player).mediaMetadata
    }

    override fun getPlaylistMetadata(): MediaMetadata {
        return (innerPlayer as Player).playlistMetadata
    }

    override fun setPlaylistMetadata(mediaMetadata: MediaMetadata) {
        return (innerPlayer as Player).setPlaylistMetadata(
            mediaMetadata
        )
    }

    override fun getCurrentManifest(): Any? {
        return (innerPlayer as Player).getCurrentManifest()
    }

    override fun getCurrentTimeline(): Timeline {
        return (innerPlayer as Player).currentTimeline
    }

    override fun getCurrentPeriodIndex(): Int {
        return (innerPlayer as Player).currentPeriodIndex
    }

    override fun getCurrentWindowIndex(): Int {
        return (innerPlayer as Player).currentWindowIndex
    }

    override fun getCurrentMediaItemIndex(): Int {
        return (innerPlayer as Player).currentMediaItemIndex
    }

    override fun getNextWindowIndex(): Int {
        return (innerPlayer as Player).nextWindowIndex
    }

    override fun getNextMediaItemIndex(): Int {
        return (innerPlayer as Player).nextMediaItemIndex
    }

    override fun getPreviousWindowIndex(): Int {
        return (innerPlayer as Player).previousWindowIndex
    }

    override fun getPreviousMediaItemIndex(): Int {
        return (innerPlayer as Player).previousMediaItemIndex
    }

    override fun getCurrentMediaItem(): MediaItem? {
        return (innerPlayer as Player).currentMediaItem
    }

    override fun getMediaItemCount(): Int {
        return (innerPlayer as Player).mediaItemCount
    }

    override fun getMediaItemAt(index: Int): MediaItem {
        return (innerPlayer as Player).getMediaItemAt(
            index
        )
    }

    override fun getDuration(): Long {
        return (innerPlayer as Player).duration
    }

    /**
     * The inner player's own position is reported. updateCues shifts its tick time by the clip
     * start only for the cue lookup.
     */
    override fun getCurrentPosition(): Long {
        return (innerPlayer as Player).currentPosition
    }

    override fun getBufferedPosition(): Long {
        return (innerPlayer as Player).bufferedPosition
    }

    override fun getBufferedPercentage(): Int {
        return (innerPlayer as Player).bufferedPercentage
    }

    override fun getTotalBufferedDuration(): Long {
        return (innerPlayer as Player).totalBufferedDuration
    }

    override fun isCurrentWindowDynamic(): Boolean {
        return (innerPlayer as Player).isCurrentWindowDynamic
    }

    override fun isCurrentMediaItemDynamic(): Boolean {
        return (innerPlayer as Player).isCurrentMediaItemDynamic
    }

    override fun isCurrentWindowLive(): Boolean {
        return (innerPlayer as Player).isCurrentWindowLive
    }

    override fun isCurrentMediaItemLive(): Boolean {
        return (innerPlayer as Player).isCurrentMediaItemLive
    }

    override fun getCurrentLiveOffset(): Long {
        return (innerPlayer as Player).currentLiveOffset
    }

    override fun isCurrentWindowSeekable(): Boolean {
        return (innerPlayer as Player).isCurrentWindowSeekable
    }

    override fun isCurrentMediaItemSeekable(): Boolean {
        return (innerPlayer as Player).isCurrentMediaItemSeekable
    }

    override fun isPlayingAd(): Boolean {
        return (innerPlayer as Player).isPlayingAd
    }

    override fun getCurrentAdGroupIndex(): Int {
        return (innerPlayer as Player).currentAdGroupIndex
    }

    override fun getCurrentAdIndexInAdGroup(): Int {
        return (innerPlayer as Player).currentAdIndexInAdGroup
    }

    override fun getContentDuration(): Long {
        return (innerPlayer as Player).contentDuration
    }

    override fun getContentPosition(): Long {
        return (innerPlayer as Player).contentPosition
    }

    override fun getContentBufferedPosition(): Long {
        return (innerPlayer as Player).contentBufferedPosition
    }

    override fun getAudioAttributes(): AudioAttributes {
        return (innerPlayer as Player).audioAttributes
    }

    override fun setVolume(volume: Float) {
        return (innerPlayer as Player).setVolume(
            volume
        )
    }

    override fun getVolume(): Float {
        return (innerPlayer as Player).volume
    }

    /**
     * Video output belongs wholly to the inner player; the wrapper contributes only cues.
     */
    override fun clearVideoSurface() {
        return (innerPlayer as Player).clearVideoSurface()
    }

    override fun clearVideoSurface(surface: Surface?) {
        return (innerPlayer as Player).clearVideoSurface(
            surface
        )
    }

    override fun setVideoSurface(surface: Surface?) {
        return (innerPlayer as Player).setVideoSurface(
            surface
        )
    }

    override fun setVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        return (innerPlayer as Player).setVideoSurfaceHolder(
            surfaceHolder
        )
    }

    override fun clearVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        return (innerPlayer as Player).clearVideoSurfaceHolder(
            surfaceHolder
        )
    }

    override fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        return (innerPlayer as Player).setVideoSurfaceView(
            surfaceView
        )
    }

    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) {
        return (innerPlayer as Player).clearVideoSurfaceView(
            surfaceView
        )
    }

    override fun setVideoTextureView(textureView: TextureView?) {
        return (innerPlayer as Player).setVideoTextureView(
            textureView
        )
    }

    override fun clearVideoTextureView(textureView: TextureView?) {
        return (innerPlayer as Player).clearVideoTextureView(
            textureView
        )
    }

    override fun getVideoSize(): VideoSize {
        return (innerPlayer as Player).videoSize
    }

    override fun getSurfaceSize(): Size {
        return (innerPlayer as Player).surfaceSize
    }

    /**
     * Holds the last group built by updateCues, which already includes the inner player's cues. It
     * starts as an empty group at time zero and is not reset when the media changes.
     */
    private var currentCues: CueGroup = CueGroup.EMPTY_TIME_ZERO
    override fun getCurrentCues(): CueGroup {
        return currentCues
    }

    override fun getDeviceInfo(): DeviceInfo {
        return (innerPlayer as Player).deviceInfo
    }

    override fun getDeviceVolume(): Int {
        return (innerPlayer as Player).deviceVolume
    }

    override fun isDeviceMuted(): Boolean {
        return (innerPlayer as Player).isDeviceMuted
    }

    override fun setDeviceVolume(volume: Int) {
        return (innerPlayer as Player).setDeviceVolume(
            volume
        )
    }

    override fun setDeviceVolume(volume: Int, flags: Int) {
        return (innerPlayer as Player).setDeviceVolume(
            volume,
            flags
        )
    }

    override fun increaseDeviceVolume() {
        return (innerPlayer as Player).increaseDeviceVolume()
    }

    override fun increaseDeviceVolume(flags: Int) {
        return (innerPlayer as Player).increaseDeviceVolume(
            flags
        )
    }

    override fun decreaseDeviceVolume() {
        return (innerPlayer as Player).decreaseDeviceVolume()
    }

    override fun decreaseDeviceVolume(flags: Int) {
        return (innerPlayer as Player).decreaseDeviceVolume(
            flags
        )
    }

    override fun setDeviceMuted(muted: Boolean) {
        return (innerPlayer as Player).setDeviceMuted(
            muted
        )
    }

    override fun setDeviceMuted(muted: Boolean, flags: Int) {
        return (innerPlayer as Player).setDeviceMuted(
            muted,
            flags
        )
    }

    override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        return (innerPlayer as Player).setAudioAttributes(
            audioAttributes,
            handleAudioFocus
        )
    }


    /**
     * Handle of the latest track extraction coroutine. It is replaced on each media change and
     * cancelled there and in release.
     */
    private var job: Job? = null
    /**
     * Picks subtitle tracks from this player's own tracks, so side-loaded groups are included, and
     * selects each pick through selectTrack. Every default track is picked, and so is every forced
     * track whose language matches the captioning locale, or the default locale when none is set.
     * An autoselect track is used only when nothing else is picked.
     */
    private fun selectPreferredSubtitles() {
        val captioningManager =
            context.getSystemService(Context.CAPTIONING_SERVICE) as CaptioningManager
        val preferredLanguage = captioningManager.locale ?: Locale.getDefault()

        val selectedTracks = mutableListOf<Track>()
        // Best auto-selectable track, used only when nothing else gets selected;
        // one in the preferred language ranks higher
        var fallbackTrack: Track? = null
        var fallbackScore = -1
        getSubtitleTracks(this).forEach { track ->
            val selectionFlags = track.format.selectionFlags
            val default = selectionFlags and C.SELECTION_FLAG_DEFAULT != 0
            val forced = selectionFlags and C.SELECTION_FLAG_FORCED != 0
            val autoselect = selectionFlags and C.SELECTION_FLAG_AUTOSELECT != 0
            val language = track.format.language
            // Matches either the three-letter or the two-letter code. Example: for locale en,
            // track languages eng and en both qualify.
            val acceptableTrack =
                preferredLanguage.isO3Language == language ||
                        preferredLanguage.language == language
            // The branches are exclusive and checked in this order, so a track that is both
            // default and forced is picked once, as a default.
            if (default) {
                selectedTracks.add(track)
            } else if (forced && acceptableTrack) {
                selectedTracks.add(track)
            } else if (autoselect) {
                // The strict comparison keeps the first track with the best score. Example, with
                // preferred language en and autoselect tracks fr, en, en: fr scores 1 and is kept,
                // the first en scores 2 and replaces it, and the second en ties and is ignored.
                val score = if (acceptableTrack) 2 else 1
                if (score > fallbackScore) {
                    fallbackScore = score
                    fallbackTrack = track
                }
            }
        }
        if (selectedTracks.isEmpty()) {
            fallbackTrack?.apply {
                selectedTracks.add(this)
            }
        }

        // This loop only selects; it never deselects a track that was selected before.
        selectedTracks.forEach {
            selectTrack(this, it)
        }
    }

    /**
     * Kept last in the class because Kotlin runs initializers in source order. Registering here
     * ensures that listeners, textTracks, currentCues and job already exist if a callback fires
     * during addListener.
     */
    init {
        innerPlayer.addListener(componentListener)
        (innerPlayer as Player).addListener(proxyListener)
    }
}
