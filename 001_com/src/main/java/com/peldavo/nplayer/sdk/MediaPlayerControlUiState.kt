/*
 * Turns the state of a MediaPlayer into enable flags, duration, ad markers, title and progress
 * callbacks for every registered Listener. Assigning player moves a ControlViewListener built on
 * this object from the old player to the new one, then refreshes the buttons, timeline and title.
 * Each internal update method recomputes one part of that state. Most updates send nothing until
 * onAttachedToWindow sets attachedToWindow and replays the same refresh; updateTimeline and
 * updatePlaybackSpeedList are not gated. updateTimeline ends by calling updateProgress, which
 * reposts itself on the main-looper handler until the player is idle or ended or
 * onDetachedFromWindow cancels it.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Player.COMMAND_GET_CURRENT_MEDIA_ITEM
import androidx.media3.common.Player.COMMAND_GET_TIMELINE
import androidx.media3.common.Player.COMMAND_GET_TRACKS
import androidx.media3.common.Player.COMMAND_PLAY_PAUSE
import androidx.media3.common.Player.COMMAND_SEEK_BACK
import androidx.media3.common.Player.COMMAND_SEEK_FORWARD
import androidx.media3.common.Player.COMMAND_SEEK_TO_NEXT
import androidx.media3.common.Player.COMMAND_SEEK_TO_PREVIOUS
import androidx.media3.common.Player.COMMAND_SET_SHUFFLE_MODE
import androidx.media3.common.Timeline
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import app.bridge.ControlViewListener
import com.peldavo.nplayer.sdk.extensions.getTitle

@OptIn(UnstableApi::class)
class MediaPlayerControlUiState(context: Context) {
    /**
     * Built on the main looper, so progressUpdater runs on the UI thread, and every post and
     * cancel goes through this one handler.
     */
    private val handler = Handler(context.mainLooper)
    private val listeners = mutableListOf<Listener>()
    private val playerListener = ControlViewListener(this)

    var player: MediaPlayer? = null
        get() = field
        set(value) {
            // Detaching from the outgoing player first keeps its events from reaching this state
            // after the swap. When the old value is null, nothing is detached.
            field?.removeListener(playerListener)
            field = value
            value?.addListener(playerListener)
            updatePlayPauseButton()
            updateSeekButtons()
            // Same rule as updateABRepeatButton: A-B repeat is offered only when the new player
            // reports isSeekable, and it is false when player is null.
            if (attachedToWindow) {
                val abRepeatEnabled = value?.isSeekable == true
                listeners.forEach { it.onABRepeatChangeEnabled(abRepeatEnabled) }
            }
            updateTrackSettingsButton()
            updateTimeline()
            if (attachedToWindow) {
                // The getter already returns the new value here. No title callback is made when
                // the item has no title.
                val title = player?.currentMediaItem?.getTitle()?.toString()
                if (title != null) {
                    listeners.forEach { it.onUpdateTitle(title) }
                }
            }
        }

    /**
     * Added to contentPosition in updateProgress. updateTimeline resets it, then sets it to the
     * duration accumulated before the current window, which is 0 because only the current window
     * is scanned.
     */
    private var windowOffsetMs: Long = 0

    private var attachedToWindow = false

    /**
     * A single stored instance, so handler.removeCallbacks can find and cancel the pending post.
     */
    private val progressUpdater = Runnable { updateProgress() }

    private val minUpdateIntervalMs = 200L
    /**
     * Scratch objects that getWindow and getPeriod fill in, so a timeline scan allocates no new
     * Window or Period.
     */
    private val tempPeriod = Timeline.Period()
    private val tempWindow = Timeline.Window()
    /**
     * Parallel buffers that grow and are never shrunk. Only the first totalAdGroupCount entries of
     * the latest updateTimeline call are valid; later slots may hold values from an earlier scan.
     */
    private var adGroupTimesMs: LongArray = longArrayOf()
    private var playedAdGroups: BooleanArray = booleanArrayOf()
    /**
     * Appended after the timeline's ad groups in updateTimeline; both arrays are empty, so they
     * add no markers.
     */
    private val extraAdGroupTimesMs: LongArray = longArrayOf()
    private val extraPlayedAdGroups: BooleanArray = booleanArrayOf()

    /**
     * Play/pause is offered only when PLAY_PAUSE is available and the timeline, if it can be read,
     * is not empty. Example: a player with both commands and an empty timeline gets false; without
     * COMMAND_GET_TIMELINE the emptiness check is skipped. A null player gives false.
     */
    internal fun updatePlayPauseButton() {
        if (!attachedToWindow) {
            return
        }
        val shouldShowPlayButton = Util.shouldShowPlayButton(player)
        val canPlayOrPause = (player?.isCommandAvailable(COMMAND_PLAY_PAUSE) == true &&
                !(player?.isCommandAvailable(COMMAND_GET_TIMELINE) == true &&
                        player?.currentTimeline?.isEmpty == true))
        listeners.forEach { it.onPlayPauseEnabled(canPlayOrPause, shouldShowPlayButton) }
    }

    /**
     * Previous and next depend only on their seek commands, while rewind and fast forward also
     * need isSeekable. With a null player every flag is false.
     */
    internal fun updateSeekButtons() {
        if (!attachedToWindow) {
            return
        }
        val seekingEnabled = player?.isSeekable == true
        listeners.forEach { it.onSeekingEnabled(seekingEnabled) }

        val previousEnabled = player?.isCommandAvailable(COMMAND_SEEK_TO_PREVIOUS) == true
        listeners.forEach { it.onPreviousEnabled(previousEnabled) }
        val rewindEnabled = player?.run {
            isCommandAvailable(COMMAND_SEEK_BACK)
                    && isSeekable
        } ?: false
        listeners.forEach { it.onRewindEnabled(rewindEnabled) }
        val fastForwardEnabled = player?.run {
            isCommandAvailable(COMMAND_SEEK_FORWARD)
                    && isSeekable
        } ?: false
        listeners.forEach { it.onFastForwardEnabled(fastForwardEnabled) }
        val nextEnabled = player?.isCommandAvailable(COMMAND_SEEK_TO_NEXT) == true
        listeners.forEach { it.onNextEnabled(nextEnabled) }
    }

    // Repeat toggling is always reported as disabled.
    internal fun updateRepeatModeButton() {
        if (!attachedToWindow) {
            return
        }
        listeners.forEach { it.onRepeatToggleEnabled(false) }
    }

    internal fun updateShuffleButton() {
        val player = player
        if (!attachedToWindow || player == null) {
            return
        }
        val shuffleEnabled = player.isCommandAvailable(COMMAND_SET_SHUFFLE_MODE)
        listeners.forEach { it.onShuffleEnabled(shuffleEnabled, player.shuffleModeEnabled) }
    }

    /**
     * Mirrors the inline checks in the player setter and onAttachedToWindow, so changing the rule
     * means changing all three.
     */
    internal fun updateABRepeatButton() {
        if (!attachedToWindow) {
            return
        }
        val abRepeatEnabled = player?.isSeekable == true
        listeners.forEach { it.onABRepeatChangeEnabled(abRepeatEnabled) }
    }

    /**
     * Not gated on attachedToWindow: the speed is sent whenever a player is set, even while
     * detached.
     */
    internal fun updatePlaybackSpeedList() {
        val player = player ?: return
        listeners.forEach { it.onPlaybackRateChange(player.playbackParameters.speed) }
    }

    internal fun updateTitle() {
        if (!attachedToWindow) {
            return
        }
        // A missing item or title sends nothing, so listeners keep the previous title.
        val title = player?.currentMediaItem?.getTitle()?.toString() ?: return
        listeners.forEach { it.onUpdateTitle(title) }
    }

    internal fun updateTrackSettingsButton() {
        if (!attachedToWindow) {
            return
        }

        // Needs COMMAND_GET_TRACKS and at least one track group. A null player gives false.
        val canTrackSelect = player?.run {
            isCommandAvailable(COMMAND_GET_TRACKS) &&
                    currentTracks.groups.isNotEmpty()
        } ?: false
        listeners.forEach { it.onTrackSettingsEnabled(canTrackSelect) }
    }

    /**
     * Computes the duration and ad marker times in ms for the current item and sends them even
     * while detached, then refreshes progress. Nothing happens when player is null.
     */
    internal fun updateTimeline() {
        val player = player ?: return

        windowOffsetMs = 0
        var durationUs: Long = 0
        var adGroupCount = 0

        // Without COMMAND_GET_TIMELINE the timeline counts as empty, which leads to the
        // contentDuration fallback below.
        val timeline = if (player.isCommandAvailable(COMMAND_GET_TIMELINE)) {
            player.currentTimeline
        } else {
            Timeline.EMPTY
        }
        if (!timeline.isEmpty) {
            // The first and last index are both the current one, so the loop body runs once, over
            // the current window only.
            val currentWindowIndex = player.currentMediaItemIndex
            val firstWindowIndex = currentWindowIndex
            val lastWindowIndex = currentWindowIndex

            var windowIndex = firstWindowIndex
            while (windowIndex <= lastWindowIndex) {
                if (windowIndex == currentWindowIndex) {
                    windowOffsetMs = Util.usToMs(durationUs)
                }
                timeline.getWindow(windowIndex, tempWindow)
                // An unknown window duration stops the scan before any ad marker is collected,
                // which leaves durationUs at 0.
                if (tempWindow.durationUs == C.TIME_UNSET) {
                    Assertions.checkState(true)
                    break
                }
                var periodIndex = tempWindow.firstPeriodIndex
                while (periodIndex <= tempWindow.lastPeriodIndex) {
                    timeline.getPeriod(periodIndex, tempPeriod)
                    val removedGroups: Int = tempPeriod.removedAdGroupCount
                    val totalGroups: Int = tempPeriod.adGroupCount
                    for (adGroupIndex in removedGroups until totalGroups) {
                        var adGroupTimeInPeriodUs = tempPeriod.getAdGroupTimeUs(
                            adGroupIndex
                        )
                        // C.TIME_END_OF_SOURCE marks a postroll. It is placed at the end of the
                        // period when the period's duration is known.
                        if (adGroupTimeInPeriodUs == C.TIME_END_OF_SOURCE) {
                            if (tempPeriod.durationUs == C.TIME_UNSET) {
                                // Don't show ad markers for postrolls in periods with unknown duration.
                                continue
                            }
                            adGroupTimeInPeriodUs = tempPeriod.durationUs
                        }
                        // Shifts from period time to window time. A marker before the window start
                        // comes out negative and is dropped.
                        val adGroupTimeInWindowUs: Long =
                            adGroupTimeInPeriodUs + tempPeriod.positionInWindowUs
                        if (adGroupTimeInWindowUs >= 0) {
                            // When every slot is filled, both arrays double, starting from 1.
                            // Capacities go 0, 1, 2, 4, 8 as ad groups one, two, three and five
                            // arrive.
                            if (adGroupCount == adGroupTimesMs.size) {
                                val newLength = if (adGroupTimesMs.isEmpty()) 1 else adGroupTimesMs.size * 2
                                adGroupTimesMs = adGroupTimesMs.copyOf(newLength)
                                playedAdGroups = playedAdGroups.copyOf(newLength)
                            }
                            // Example: an ad group 30,000,000 us into a period starting at window
                            // time 0, with durationUs still 0, gives a marker at 30,000 ms.
                            adGroupTimesMs[adGroupCount] = Util.usToMs(durationUs + adGroupTimeInWindowUs)
                            playedAdGroups[adGroupCount] = tempPeriod.hasPlayedAdGroup(adGroupIndex)
                            adGroupCount++
                        }
                    }
                    periodIndex++
                }
                durationUs += tempWindow.durationUs
                windowIndex++
            }
        } else {
            // Fallback when no timeline is usable: the content duration is converted from ms to
            // us. C.TIME_UNSET leaves the duration at 0.
            if (player.isCommandAvailable(COMMAND_GET_CURRENT_MEDIA_ITEM)) {
                val contentDuration = player.contentDuration
                if (contentDuration != C.TIME_UNSET) {
                    durationUs = Util.msToUs(contentDuration)
                }
            }
        }

        // The value 0 is sent both for an empty source and for an unknown duration.
        val durationMs: Long = Util.usToMs(durationUs)
        listeners.forEach { it.onDurationChange(durationMs) }

        val totalAdGroupCount = adGroupCount + extraAdGroupTimesMs.size
        if (totalAdGroupCount > adGroupTimesMs.size) {
            adGroupTimesMs = adGroupTimesMs.copyOf(totalAdGroupCount)
            playedAdGroups = playedAdGroups.copyOf(totalAdGroupCount)
        }
        val extraAdDurationListLength = extraAdGroupTimesMs.size
        extraAdGroupTimesMs.copyInto(adGroupTimesMs, adGroupCount, 0, extraAdDurationListLength)
        extraPlayedAdGroups.copyInto(playedAdGroups, adGroupCount, 0, extraAdDurationListLength)
        // Listeners receive the internal arrays themselves. These may be longer than
        // totalAdGroupCount and are overwritten or replaced by the next call.
        listeners.forEach { it.onAdGroupTimesChange(adGroupTimesMs, playedAdGroups, totalAdGroupCount) }

        // Update the progress bar.
        updateProgress()
    }

    /**
     * Sends the position and buffered position in ms and keeps itself scheduled. Without
     * COMMAND_GET_CURRENT_MEDIA_ITEM both values are 0.
     */
    internal fun updateProgress() {
        val player = player
        if (!attachedToWindow || player == null) {
            return
        }

        var position: Long = 0
        var bufferedPosition: Long = 0
        if (player.isCommandAvailable(COMMAND_GET_CURRENT_MEDIA_ITEM)) {
            position = windowOffsetMs + player.contentPosition
            bufferedPosition = (windowOffsetMs + player.contentBufferedPosition)
        }
        listeners.forEach { it.onProgressChange(position, bufferedPosition) }

        // Cancel any pending updates and schedule a new one if necessary.
        handler.removeCallbacks(progressUpdater)
        val playbackState: Int = player.playbackState
        if (player.isPlaying()) {
            // Aims at the next whole second of media time, at most 200 ms of media time away, then
            // divides by the speed and clamps the result to 200..1000 ms. Example: position 1350
            // gives 650, then 200. That becomes 400 ms at speed 0.5, or 100 clamped up to 200 ms
            // at speed 2. A speed of 0 or below uses 1000 ms.
            var mediaTimeDelayMs: Long = 1000 - (position % 1000)
            var mediaTimeUntilNextFullUpdateMs = minOf(200L, mediaTimeDelayMs);

            val playbackSpeed: Float = player.playbackParameters.speed
            var delayMs = if (playbackSpeed > 0) (mediaTimeUntilNextFullUpdateMs / playbackSpeed)
                .toLong() else
                1000L
            delayMs = Util.constrainValue(delayMs, minUpdateIntervalMs, 1000)
            handler.postDelayed(progressUpdater, delayMs)
        } else if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
            handler.postDelayed(progressUpdater, 1000)
        }
    }

    /**
     * Duplicates are allowed, and each copy gets every callback. Adding or removing listeners from
     * inside a callback makes the ongoing forEach over this list throw
     * ConcurrentModificationException.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Setting the flag first is what lets the gated update methods below send their state. The
     * sequence repeats the refresh done in the player setter.
     */
    fun onAttachedToWindow() {
        attachedToWindow = true
        updatePlayPauseButton()
        updateSeekButtons()
        if (attachedToWindow) {
            val abRepeatEnabled = player?.isSeekable == true
            listeners.forEach { it.onABRepeatChangeEnabled(abRepeatEnabled) }
        }
        updateTrackSettingsButton()
        updateTimeline()
        if (attachedToWindow) {
            val title = player?.currentMediaItem?.getTitle()?.toString()
            if (title != null) {
                listeners.forEach { it.onUpdateTitle(title) }
            }
        }
    }

    /**
     * Cancels the pending progress post, which stops the update loop. After this, gated updates
     * send nothing until the view is reattached.
     */
    fun onDetachedFromWindow() {
        attachedToWindow = false
        handler.removeCallbacks(progressUpdater)
    }

    /**
     * Every method has an empty default, so an implementation overrides only the callbacks it
     * needs.
     */
    interface Listener {
        fun onPlayPauseEnabled(enabled: Boolean, shouldShowPlayButton: Boolean) {}
        fun onSeekingEnabled(enabled: Boolean) {}
        fun onABRepeatChangeEnabled(enabled: Boolean) {}
        fun onTrackSettingsEnabled(enabled: Boolean) {}
        fun onPreviousEnabled(enabled: Boolean) {}
        fun onRewindEnabled(enabled: Boolean) {}
        fun onFastForwardEnabled(enabled: Boolean) {}
        fun onNextEnabled(enabled: Boolean) {}
        fun onRepeatToggleEnabled(enabled: Boolean) {}
        fun onShuffleEnabled(enabled: Boolean, shuffleModeEnabled: Boolean) {}
        fun onRepeatToggleChange(repeatMode: Int) {}
        fun onProgressChange(positionMs: Long, bufferedPositionMs: Long) {}
        fun onDurationChange(durationMs: Long) {}
        fun onUpdateTitle(title: String) {}
        fun onAdGroupTimesChange(adGroupTimesMs: LongArray, playedAdGroups: BooleanArray, totalAdGroupCount: Int) {}
        fun onPlaybackRateChange(playbackRate: Float) {}
    }
}
