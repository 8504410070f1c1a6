/*
 * Fans playback events out to two kinds of subscriber: typed EventHandler objects held strongly,
 * and EventListener objects held through weak references so registration alone does not keep them
 * alive. Each dispatch method first runs every handler of the matching EventHandler subtype, then
 * calls the matching callback on every listener whose reference has not been cleared. Within each
 * group, calls follow registration order. A few events reach handlers only and never touch
 * listeners.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import java.lang.ref.WeakReference
import java.time.Duration

class EventDispatcher {
    /**
     * Listeners stay weakly referenced; an entry whose referent has been collected stays in the
     * list until the listener overload of remove prunes it, and dispatch simply skips it.
     */
    @JvmField
    val listeners = ArrayList<WeakReference<EventListener>>()
    /**
     * One list holds every event kind; dispatch picks out the subtype it needs with
     * filterIsInstance.
     */
    @JvmField
    val handlers = ArrayList<EventHandler>()

    /**
     * Duplicates are detected with equals through contains, so adding the same handler twice
     * leaves one entry. The argument is returned either way, letting a caller create, register and
     * keep a handler for a later remove in one expression.
     */
    fun add(eventHandler: EventHandler): EventHandler {
        if (handlers.contains(eventHandler)) {
            return eventHandler
        }

        handlers.add(eventHandler)
        return eventHandler
    }

    /**
     * The duplicate check compares live referents only, so a listener whose earlier entry was
     * cleared can be registered again; cleared entries are not pruned here.
     */
    fun add(eventListener: EventListener) {
        if (listeners.any { it.get() == eventListener }) {
            return
        }

        listeners.add(WeakReference(eventListener))
    }

    /**
     * Removes every handler equal to the argument; nothing happens if none match.
     */
    fun remove(eventHandler: EventHandler) {
        handlers.removeAll(EventHandlerMatcher(eventHandler))
    }

    /**
     * Matches on the referent with ==, so the caller must pass the same listener that was
     * registered, not a new wrapper.
     */
    fun remove(eventListener: EventListener) {
        // Cleared references are pruned along with the matching listener
        listeners.removeAll {
            val actual = it.get()
            if (actual == null) {
                true
            } else {
                actual == eventListener
            }
        }
    }

    /**
     * Drops both groups at once; later dispatches reach nobody until new subscribers are added.
     */
    fun removeAll() {
        handlers.clear()
        listeners.clear()
    }

    /**
     * Handlers run before listeners. With one DurationChange handler and two live listeners, that
     * handler sees the duration first, then each listener in the order it was added.
     */
    fun dispatchDurationChange(duration: Duration) {
        handlers.filterIsInstance<EventHandler.DurationChange>().forEach {
            it.listener(duration)
        }

        // Iterates the backing list directly, unlike the handler pass, which walks a filtered
        // copy. A listener callback therefore must not add or remove listeners while this loop
        // runs.
        listeners.forEach { it.get()?.onDurationChange(duration) }
    }

    fun dispatchEmptied() {
        handlers.filterIsInstance<EventHandler.Emptied>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onEmptied() }
    }

    fun dispatchEnded() {
        handlers.filterIsInstance<EventHandler.Ended>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onEnded() }
    }

    fun dispatchError(error: PlaybackException) {
        handlers.filterIsInstance<EventHandler.Error>().forEach {
            it.listener(error)
        }

        listeners.forEach { it.get()?.onError(error) }
    }

    /**
     * The duration may be null and is forwarded unchanged to both groups alongside the position
     * and reason.
     */
    fun dispatchPlaybackFinish(
        mediaItem: MediaItem,
        position: Duration,
        duration: Duration?,
        reason: PlaybackFinishReason
    ) {
        handlers.filterIsInstance<EventHandler.PlaybackFinish>().forEach {
            it.listener(mediaItem, position, duration, reason)
        }

        listeners.forEach { it.get()?.onPlaybackFinish(mediaItem, position, duration, reason) }
    }

    fun dispatchLoadedData() {
        handlers.filterIsInstance<EventHandler.LoadedData>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onLoadedData() }
    }

    fun dispatchLoadMetadata() {
        handlers.filterIsInstance<EventHandler.LoadedMetadata>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onLoadedMetadata() }
    }

    fun dispatchLoadStart() {
        handlers.filterIsInstance<EventHandler.LoadStart>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onLoadStart() }
    }

    /**
     * Reaches PlaybackFinish-style handler subscribers only in the sense of its own subtype:
     * MediaItemTransition handlers get the item, which may be null, and the raw reason code;
     * listeners are not called.
     */
    fun dispatchMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        handlers.filterIsInstance<EventHandler.MediaItemTransition>().forEach {
            it.listener(mediaItem, reason)
        }
    }

    fun dispatchPause() {
        handlers.filterIsInstance<EventHandler.Pause>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onPause() }
    }

    fun dispatchPlay() {
        handlers.filterIsInstance<EventHandler.Play>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onPlay() }
    }

    /**
     * Handlers only; the raw state code is passed through unchanged.
     */
    fun dispatchPlaybackStateChange(playbackState: Int) {
        handlers.filterIsInstance<EventHandler.PlaybackStateChange>().forEach {
            it.listener(playbackState)
        }
    }

    fun dispatchPlaying() {
        handlers.filterIsInstance<EventHandler.Playing>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onPlaying() }
    }

    /**
     * The player instance is passed along so subscribers can tell which player jumped from
     * oldPosition to newPosition.
     */
    fun dispatchPositionDiscontinuity(
        player: MediaPlayer,
        oldPosition: Duration,
        newPosition: Duration
    ) {
        handlers.filterIsInstance<EventHandler.PositionDiscontinuity>().forEach {
            it.listener(player, oldPosition, newPosition)
        }

        listeners.forEach { it.get()?.onPositionDiscontinuity(player, oldPosition, newPosition) }
    }

    fun dispatchProgress() {
        handlers.filterIsInstance<EventHandler.Progress>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onProgress() }
    }

    fun dispatchRateChange(playbackRate: Float) {
        handlers.filterIsInstance<EventHandler.RateChange>().forEach {
            it.listener(playbackRate)
        }

        listeners.forEach { it.get()?.onRateChange(playbackRate) }
    }

    /**
     * Handlers only; the repeat mode code is forwarded as given.
     */
    fun dispatchRepeatModeChange(repeatMode: Int) {
        handlers.filterIsInstance<EventHandler.RepeatModeChange>().forEach {
            it.listener(repeatMode)
        }
    }

    /**
     * A null range is forwarded as is, to handlers and listeners alike.
     */
    fun dispatchRepeatRangeChange(repeatRange: MediaPlayer.RepeatRange?) {
        handlers.filterIsInstance<EventHandler.RepeatRangeChange>().forEach {
            it.listener(repeatRange)
        }

        listeners.forEach { it.get()?.onRepeatRangeChange(repeatRange) }
    }

    fun dispatchScreenBrightnessChange(brightness: Float) {
        handlers.filterIsInstance<EventHandler.ScreenBrightnessChange>().forEach {
            it.listener(brightness)
        }

        listeners.forEach { it.get()?.onScreenBrightnessChange(brightness) }
    }

    fun dispatchSeeked() {
        handlers.filterIsInstance<EventHandler.Seeked>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onSeeked() }
    }

    fun dispatchSeeking() {
        handlers.filterIsInstance<EventHandler.Seeking>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onSeeking() }
    }

    fun dispatchSuspend() {
        handlers.filterIsInstance<EventHandler.Suspend>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onSuspend() }
    }

    fun dispatchTimeUpdate(position: Duration) {
        handlers.filterIsInstance<EventHandler.TimeUpdate>().forEach {
            it.listener(position)
        }

        listeners.forEach { it.get()?.onTimeUpdate(position) }
    }

    fun dispatchUnload(mediaItem: MediaItem) {
        handlers.filterIsInstance<EventHandler.Unload>().forEach {
            it.listener(mediaItem)
        }

        listeners.forEach { it.get()?.onUnload(mediaItem) }
    }

    /**
     * Handlers only; listeners do not receive video size changes.
     */
    fun dispatchVideoSizeChange(videoSize: VideoSize) {
        handlers.filterIsInstance<EventHandler.VideoSizeChange>().forEach {
            it.listener(videoSize)
        }
    }

    /**
     * Volume and muted travel together so a subscriber sees both values from one call.
     */
    fun dispatchVolumeChange(volume: Float, muted: Boolean) {
        handlers.filterIsInstance<EventHandler.VolumeChange>().forEach {
            it.listener(volume, muted)
        }

        listeners.forEach { it.get()?.onVolumeChange(volume, muted) }
    }

    fun dispatchWaiting() {
        handlers.filterIsInstance<EventHandler.Waiting>().forEach {
            it.listener()
        }

        listeners.forEach { it.get()?.onWaiting() }
    }

    /**
     * ScrubStart, ScrubMove and ScrubStop each carry the current scrub position and are dispatched
     * the same way, handlers first.
     */
    fun dispatchScrubStart(position: Duration) {
        handlers.filterIsInstance<EventHandler.ScrubStart>().forEach {
            it.listener(position)
        }

        listeners.forEach { it.get()?.onScrubStart(position) }
    }

    fun dispatchScrubMove(position: Duration) {
        handlers.filterIsInstance<EventHandler.ScrubMove>().forEach {
            it.listener(position)
        }

        listeners.forEach { it.get()?.onScrubMove(position) }
    }

    fun dispatchScrubStop(position: Duration) {
        handlers.filterIsInstance<EventHandler.ScrubStop>().forEach {
            it.listener(position)
        }

        listeners.forEach { it.get()?.onScrubStop(position) }
    }
}
