/*
 * Fans player events out to two kinds of subscribers. EventHandler subtypes each carry one
 * listener for a single event, and EventListener objects receive every event through callback
 * methods. Each dispatch method picks the handlers of the matching subtype, calls them in
 * registration order, then calls every listener. MediaItemTransition, PlaybackStateChange,
 * RepeatModeChange and VideoSizeChange reach handlers only. Both lists are plain ArrayLists with
 * no locking, so calls are expected on one thread.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import java.time.Duration

class EventDispatcher {
    /**
     * Handlers of every event type share this one list; dispatch methods separate them by subtype.
     */
    private val handlers: ArrayList<EventHandler> = arrayListOf()
    private val listeners: ArrayList<EventListener> = arrayListOf()

    /**
     * The same handler is returned, so a caller can keep it for a later remove.
     */
    fun add(eventHandler: EventHandler): EventHandler {
        // contains compares with equals, so adding an equal handler twice keeps one entry and it
        // fires once per event.
        if (handlers.contains(eventHandler)) {
            return eventHandler
        }
        handlers.add(eventHandler)
        return eventHandler
    }

    /**
     * Listeners follow the same duplicate rule as handlers but return nothing.
     */
    fun add(eventListener: EventListener) {
        if (listeners.contains(eventListener)) {
            return
        }
        listeners.add(eventListener)
    }

    fun remove(eventHandler: EventHandler) {
        // removeAll drops every entry equal to the argument; a handler not present is ignored.
        handlers.removeAll { it == eventHandler }
    }

    fun remove(eventListener: EventListener) {
        listeners.removeAll { it == eventListener }
    }

    /**
     * Clears both kinds of subscriber at once.
     */
    fun removeAll() {
        handlers.clear()
        listeners.clear()
    }

    fun dispatchDurationChange(duration: Duration) {
        // filterIsInstance builds a new list, so handler callbacks may add or remove handlers
        // during dispatch. The listener loop below walks the live list, so listeners must not be
        // added or removed from inside a listener callback.
        for (handler in handlers.filterIsInstance<EventHandler.DurationChange>()) {
            handler.let { it.listener(duration) }
        }
        for (listener in listeners) {
            listener.onDurationChange(duration)
        }
    }

    fun dispatchEmptied() {
        for (handler in handlers.filterIsInstance<EventHandler.Emptied>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onEmptied()
        }
    }

    fun dispatchEnded() {
        for (handler in handlers.filterIsInstance<EventHandler.Ended>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onEnded()
        }
    }

    /**
     * Handlers run before listeners, and a throwing handler stops the listeners from receiving the
     * error.
     */
    fun dispatchError(error: PlaybackException) {
        for (handler in handlers.filterIsInstance<EventHandler.Error>()) {
            handler.let { it.listener(error) }
        }
        for (listener in listeners) {
            listener.onError(error)
        }
    }

    /**
     * duration may be null and is passed on unchanged, alongside the item, the position reached
     * and the reason.
     */
    fun dispatchPlaybackFinish(
        mediaItem: MediaItem,
        position: Duration,
        duration: Duration?,
        reason: PlaybackFinishReason
    ) {
        for (handler in handlers.filterIsInstance<EventHandler.PlaybackFinish>()) {
            handler.let { it.listener(mediaItem, position, duration, reason) }
        }
        for (listener in listeners) {
            listener.onPlaybackFinish(mediaItem, position, duration, reason)
        }
    }

    fun dispatchLoadedData() {
        for (handler in handlers.filterIsInstance<EventHandler.LoadedData>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onLoadedData()
        }
    }

    /**
     * Fires LoadedMetadata handlers and onLoadedMetadata despite the shorter method name.
     */
    fun dispatchLoadMetadata() {
        for (handler in handlers.filterIsInstance<EventHandler.LoadedMetadata>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onLoadedMetadata()
        }
    }

    fun dispatchLoadStart() {
        for (handler in handlers.filterIsInstance<EventHandler.LoadStart>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onLoadStart()
        }
    }

    /**
     * mediaItem may be null, and the int reason is forwarded as given; no listener callback exists
     * for this event.
     */
    fun dispatchMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        for (handler in handlers.filterIsInstance<EventHandler.MediaItemTransition>()) {
            handler.let { it.listener(mediaItem, reason) }
        }
    }

    fun dispatchPause() {
        for (handler in handlers.filterIsInstance<EventHandler.Pause>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onPause()
        }
    }

    fun dispatchPlay() {
        for (handler in handlers.filterIsInstance<EventHandler.Play>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onPlay()
        }
    }

    /**
     * Handler-only, like the media item transition event; the state int is forwarded unchanged.
     */
    fun dispatchPlaybackStateChange(playbackState: Int) {
        for (handler in handlers.filterIsInstance<EventHandler.PlaybackStateChange>()) {
            handler.let { it.listener(playbackState) }
        }
    }

    fun dispatchPlaying() {
        for (handler in handlers.filterIsInstance<EventHandler.Playing>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onPlaying()
        }
    }

    /**
     * Each subscriber receives the player together with the positions before and after the jump.
     */
    fun dispatchPositionDiscontinuity(
        player: MediaPlayer,
        oldPosition: Duration,
        newPosition: Duration
    ) {
        for (handler in handlers.filterIsInstance<EventHandler.PositionDiscontinuity>()) {
            handler.let { it.listener(player, oldPosition, newPosition) }
        }
        for (listener in listeners) {
            listener.onPositionDiscontinuity(player, oldPosition, newPosition)
        }
    }

    fun dispatchProgress() {
        for (handler in handlers.filterIsInstance<EventHandler.Progress>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onProgress()
        }
    }

    fun dispatchRateChange(playbackRate: Float) {
        for (handler in handlers.filterIsInstance<EventHandler.RateChange>()) {
            handler.let { it.listener(playbackRate) }
        }
        for (listener in listeners) {
            listener.onRateChange(playbackRate)
        }
    }

    /**
     * Only handlers are told about repeat mode changes.
     */
    fun dispatchRepeatModeChange(repeatMode: Int) {
        for (handler in handlers.filterIsInstance<EventHandler.RepeatModeChange>()) {
            handler.let { it.listener(repeatMode) }
        }
    }

    /**
     * A null repeatRange is forwarded as is to both handlers and listeners.
     */
    fun dispatchRepeatRangeChange(repeatRange: MediaPlayer.RepeatRange?) {
        for (handler in handlers.filterIsInstance<EventHandler.RepeatRangeChange>()) {
            handler.let { it.listener(repeatRange) }
        }
        for (listener in listeners) {
            listener.onRepeatRangeChange(repeatRange)
        }
    }

    fun dispatchResizeModeChange(resizeMode: Int) {
        for (handler in handlers.filterIsInstance<EventHandler.ResizeModeChange>()) {
            handler.let { it.listener(resizeMode) }
        }
        for (listener in listeners) {
            listener.onResizeModeChange(resizeMode)
        }
    }

    fun dispatchSeeked() {
        for (handler in handlers.filterIsInstance<EventHandler.Seeked>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onSeeked()
        }
    }

    fun dispatchSeeking() {
        for (handler in handlers.filterIsInstance<EventHandler.Seeking>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onSeeking()
        }
    }

    fun dispatchSuspend() {
        for (handler in handlers.filterIsInstance<EventHandler.Suspend>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onSuspend()
        }
    }

    fun dispatchTimeUpdate(position: Duration) {
        for (handler in handlers.filterIsInstance<EventHandler.TimeUpdate>()) {
            handler.let { it.listener(position) }
        }
        for (listener in listeners) {
            listener.onTimeUpdate(position)
        }
    }

    fun dispatchUnload(mediaItem: MediaItem) {
        for (handler in handlers.filterIsInstance<EventHandler.Unload>()) {
            handler.let { it.listener(mediaItem) }
        }
        for (listener in listeners) {
            listener.onUnload(mediaItem)
        }
    }

    /**
     * Video size changes reach handlers only.
     */
    fun dispatchVideoSizeChange(videoSize: VideoSize) {
        for (handler in handlers.filterIsInstance<EventHandler.VideoSizeChange>()) {
            handler.let { it.listener(videoSize) }
        }
    }

    /**
     * Volume and mute state always arrive together in one call.
     */
    fun dispatchVolumeChange(volume: Float, muted: Boolean) {
        for (handler in handlers.filterIsInstance<EventHandler.VolumeChange>()) {
            handler.let { it.listener(volume, muted) }
        }
        for (listener in listeners) {
            listener.onVolumeChange(volume, muted)
        }
    }

    fun dispatchWaiting() {
        for (handler in handlers.filterIsInstance<EventHandler.Waiting>()) {
            handler.let { it.listener() }
        }
        for (listener in listeners) {
            listener.onWaiting()
        }
    }
}
