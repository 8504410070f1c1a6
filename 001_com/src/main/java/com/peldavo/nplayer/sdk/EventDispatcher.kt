/*
 * Fans playback events out to two kinds of subscriber: EventHandler objects, kept in a strong list
 * and picked per event by their subclass, and EventListener objects, kept only through weak
 * references. Each dispatch method first runs every handler of the matching subclass in
 * registration order. It then calls the matching callback on every listener that has not been
 * collected. The transition, playback state, repeat mode and video size events reach handlers
 * only. Nothing here synchronizes access, so adds, removes and dispatches are expected to happen
 * on one thread.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import java.lang.ref.WeakReference
import java.time.Duration

class EventDispatcher {
    /**
     * Handlers are held strongly and stay registered until remove or removeAll is called.
     * Duplicates are judged by EventHandler's equals.
     */
    private val handlers = ArrayList<EventHandler>()
    /**
     * Listeners are held weakly, so a listener that nothing else references can be collected
     * without being removed. Its cleared reference stays in the list until a later
     * remove(EventListener) sweeps it out.
     */
    private val listeners = ArrayList<WeakReference<EventListener>>()

    /**
     * Returns the same handler, so a caller can register a lambda-carrying handler inline and keep
     * it for a later remove. Adding an equal handler twice leaves one entry.
     */
    fun add(eventHandler: EventHandler): EventHandler {
        if (!handlers.contains(eventHandler)) {
            handlers.add(eventHandler)
        }
        return eventHandler
    }

    fun add(eventListener: EventListener) {
        // A cleared reference yields null, which never equals the non-null argument, so dead
        // entries never block a new registration.
        val contain = listeners.any { listener -> listener.get() == eventListener }
        if (!contain) {
            listeners.add(WeakReference(eventListener))
        }
    }

    fun remove(eventHandler: EventHandler) {
        // Removes every equal entry. Since add rejects duplicates, this is normally at most one.
        handlers.removeAll { it == eventHandler }
    }

    fun remove(eventListener: EventListener) {
        // Besides the given listener, this also drops every reference whose listener has already
        // been collected.
        listeners.removeAll { it.matchesListener(eventListener)}
    }

    /**
     * Clears both lists, including listeners that are still alive.
     */
    fun removeAll() {
        handlers.clear()
        listeners.clear()
    }

    fun dispatchDurationChange(duration: Duration) {
        // filterIsInstance builds a new list, so a handler that adds or removes handlers during
        // its call does not disturb this pass. Handlers always run before listeners.
        handlers.filterIsInstance<EventHandler.DurationChange>().forEach { handler ->
            handler.listener.invoke(duration)
        }
        // Listeners are iterated in place, so a callback must not add or remove listeners while
        // the dispatch is running. Collected listeners are skipped through the null from get().
        listeners.forEach { ref -> ref.get()?.onDurationChange(duration)}
    }

    fun dispatchEmptied() {
        handlers.filterIsInstance<EventHandler.Emptied>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onEmptied()}
    }

    fun dispatchEnded() {
        handlers.filterIsInstance<EventHandler.Ended>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onEnded()}
    }

    fun dispatchError(error: PlaybackException) {
        handlers.filterIsInstance<EventHandler.Error>().forEach { handler ->
            handler.listener.invoke(error)
        }
        listeners.forEach { ref -> ref.get()?.onError(error) }
    }

    /**
     * duration is nullable and is passed through unchanged to both kinds of subscriber.
     */
    fun dispatchPlaybackFinish(mediaItem: MediaItem, position: Duration, duration: Duration?, reason: PlaybackFinishReason) {
        handlers.filterIsInstance<EventHandler.PlaybackFinish>().forEach { handler ->
            handler.listener.invoke(mediaItem, position, duration, reason)
        }
        listeners.forEach { ref -> ref.get()?.onPlaybackFinish(mediaItem, position, duration, reason)}
    }

    fun dispatchLoadedData() {
        handlers.filterIsInstance<EventHandler.LoadedData>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onLoadedData()}
    }

    fun dispatchLoadMetadata() {
        handlers.filterIsInstance<EventHandler.LoadedMetadata>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onLoadedMetadata()}
    }

    fun dispatchLoadStart() {
        handlers.filterIsInstance<EventHandler.LoadStart>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onLoadStart() }
    }

    /**
     * Only handlers receive this event, because EventListener has no callback for it. reason is an
     * Int and is passed on unchanged.
     */
    fun dispatchMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        handlers.filterIsInstance<EventHandler.MediaItemTransition>().forEach { handler ->
            handler.listener.invoke(mediaItem, reason)
        }
    }

    fun dispatchPause() {
        handlers.filterIsInstance<EventHandler.Pause>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onPause() }
    }

    fun dispatchPlay() {
        handlers.filterIsInstance<EventHandler.Play>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onPlay() }
    }

    /**
     * Handler-only, like the transition event. playbackState is forwarded as a raw Int.
     */
    fun dispatchPlaybackStateChange(playbackState: Int) {
        handlers.filterIsInstance<EventHandler.PlaybackStateChange>().forEach { handler ->
            handler.listener.invoke(playbackState)
        }
    }

    fun dispatchPlaying() {
        handlers.filterIsInstance<EventHandler.Playing>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onPlaying() }
    }

    /**
     * The player itself is passed along, so subscribers can query it while reading the old and new
     * positions.
     */
    fun dispatchPositionDiscontinuity(player: MediaPlayer, oldPosition: Duration, newPosition: Duration) {
        handlers.filterIsInstance<EventHandler.PositionDiscontinuity>().forEach { handler ->
            handler.listener.invoke(player, oldPosition, newPosition)
        }
        listeners.forEach { ref -> ref.get()?.onPositionDiscontinuity(player, oldPosition, newPosition) }
    }

    fun dispatchProgress() {
        handlers.filterIsInstance<EventHandler.Progress>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onProgress() }
    }

    fun dispatchRateChange(playbackRate: Float) {
        handlers.filterIsInstance<EventHandler.RateChange>().forEach { handler ->
            handler.listener.invoke(playbackRate)
        }
        listeners.forEach { ref -> ref.get()?.onRateChange(playbackRate) }
    }

    /**
     * Handler-only. repeatMode is forwarded as a raw Int.
     */
    fun dispatchRepeatModeChange(repeatMode: Int) {
        handlers.filterIsInstance<EventHandler.RepeatModeChange>().forEach { handler ->
            handler.listener.invoke(repeatMode)
        }
    }

    /**
     * A null repeatRange is forwarded as is to both handlers and listeners.
     */
    fun dispatchRepeatRangeChange(repeatRange: MediaPlayer.RepeatRange?) {
        handlers.filterIsInstance<EventHandler.RepeatRangeChange>().forEach { handler ->
            handler.listener.invoke(repeatRange)
        }
        listeners.forEach { ref -> ref.get()?.onRepeatRangeChange(repeatRange) }
    }

    fun dispatchScreenBrightnessChange(brightness: Float) {
        handlers.filterIsInstance<EventHandler.ScreenBrightnessChange>().forEach { handler ->
            handler.listener.invoke(brightness)
        }
        listeners.forEach { ref -> ref.get()?.onScreenBrightnessChange(brightness) }
    }

    fun dispatchSeeked() {
        handlers.filterIsInstance<EventHandler.Seeked>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onSeeked() }
    }

    fun dispatchSeeking() {
        handlers.filterIsInstance<EventHandler.Seeking>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onSeeking() }
    }

    fun dispatchSuspend() {
        handlers.filterIsInstance<EventHandler.Suspend>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onSuspend() }
    }

    fun dispatchTimeUpdate(position: Duration) {
        handlers.filterIsInstance<EventHandler.TimeUpdate>().forEach { handler ->
            handler.listener.invoke(position)
        }
        listeners.forEach { ref -> ref.get()?.onTimeUpdate(position) }
    }

    fun dispatchUnload(mediaItem: MediaItem) {
        handlers.filterIsInstance<EventHandler.Unload>().forEach { handler ->
            handler.listener.invoke(mediaItem)
        }
        listeners.forEach { ref -> ref.get()?.onUnload(mediaItem) }
    }

    /**
     * Handler-only, so EventListener subscribers never learn of video size changes.
     */
    fun dispatchVideoSizeChange(videoSize: VideoSize) {
        handlers.filterIsInstance<EventHandler.VideoSizeChange>().forEach { handler ->
            handler.listener.invoke(videoSize)
        }
    }

    /**
     * Volume and muted state travel together, so a mute toggle reaches subscribers alongside the
     * current volume.
     */
    fun dispatchVolumeChange(volume: Float, muted: Boolean) {
        handlers.filterIsInstance<EventHandler.VolumeChange>().forEach { handler ->
            handler.listener.invoke(volume, muted)
        }
        listeners.forEach { ref -> ref.get()?.onVolumeChange(volume, muted) }
    }

    fun dispatchWaiting() {
        handlers.filterIsInstance<EventHandler.Waiting>().forEach { handler ->
            handler.listener.invoke()
        }
        listeners.forEach { ref -> ref.get()?.onWaiting() }
    }

    /**
     * Scrub start, move and stop each carry the position at that moment, so a subscriber can
     * follow a whole drag from these three calls.
     */
    fun dispatchScrubStart(position: Duration) {
        handlers.filterIsInstance<EventHandler.ScrubStart>().forEach { handler ->
            handler.listener.invoke(position)
        }
        listeners.forEach { ref -> ref.get()?.onScrubStart(position) }
    }

    fun dispatchScrubMove(position: Duration) {
        handlers.filterIsInstance<EventHandler.ScrubMove>().forEach { handler ->
            handler.listener.invoke(position)
        }
        listeners.forEach { ref -> ref.get()?.onScrubMove(position) }
    }

    fun dispatchScrubStop(position: Duration) {
        handlers.filterIsInstance<EventHandler.ScrubStop>().forEach { handler ->
            handler.listener.invoke(position)
        }
        listeners.forEach { ref -> ref.get()?.onScrubStop(position) }
    }

    // A cleared reference also matches, so removal drops collected listeners too.
    private fun WeakReference<EventListener>.matchesListener(listener: EventListener): Boolean {
        // For example, if a listener was collected before remove(x) runs, get() returns null here
        // and that entry is removed along with x.
        val realListener = this.get() ?: return true
        // Uses the listener's equals rather than identity, matching the check in add.
        return realListener == listener
    }
}
