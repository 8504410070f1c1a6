/*
 * Turns the state of a MediaPlayer into enable flags, titles, durations, ad markers and positions
 * pushed to registered Listener objects, so a control UI can redraw without querying the player
 * itself. Setting player moves playerListener from the old player to the new one and then runs the
 * same refresh sequence as onAttachedToWindow, and the internal update methods serve as entry
 * points for later refreshes. Most updates do nothing until onAttachedToWindow sets attached, and
 * onDetachedFromWindow clears it and cancels the progress task. Progress is refreshed on the main
 * looper by a self-rescheduling Runnable that updateTimelineState starts through updateProgress.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import app.codec.ControlViewPlayerListener
import com.google.common.base.Preconditions
import com.peldavo.nplayer.sdk.extensions.title
import java.util.Arrays

@OptIn(UnstableApi::class)
class MediaPlayerControlUiState(context: Context) {

    /**
     * Every callback has an empty default body, so an implementer overrides only what it displays.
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

    companion object {
    }

    /**
     * Bound to the context's main looper, so progressUpdateTask always runs on the main thread.
     */
    private val handler: Handler = Handler(context.mainLooper)
    private val listeners = ArrayList<Listener>()
    /**
     * Registered on whichever player is current and removed from a player when it is replaced; it
     * is given this object.
     */
    private val playerListener = ControlViewPlayerListener(this)

    /**
     * Added to the player's content positions in updateProgress; updateTimelineState stores it,
     * and it stays 0 there because the loop visits only the current window, whose offset is read
     * before any duration has been summed.
     */
    private var windowOffsetMs: Long = 0
    private var attached = false

    /**
     * Replacing the player detaches the listener from the previous one first, so an old player
     * stops driving this state; assigning null only removes it, and an attached UI then sees
     * play/pause, seeking and track settings reported as disabled.
     */
    var player: MediaPlayer? = null
        set(value) {
            if (field != null) {
                field!!.removeListener(playerListener)
            }
            
            field = value

            if (field != null) {
                value!!.addListener(playerListener)
            }

            // Same refresh order as onAttachedToWindow; each step returns early while detached,
            // except updateTimelineState, which has no attached check and so still sends duration
            // and ad markers.
            updatePlayPauseButtons()
            updateSeekButtons()
            if (attached) {
                val isSeekEnabled = player != null && player!!.isSeekable
                for (i in 0 until listeners.count()) {
                    listeners[i].onABRepeatChangeEnabled(isSeekEnabled)
                }
            }
            updateTrackSettingsButton()
            updateTimelineState()

            if (attached && player != null) {
                player!!.currentMediaItem?.title?.let {
                    for (i in 0 until listeners.count()) {
                        listeners[i].onUpdateTitle(it.toString())
                    }
                }
            }
        }

    private val progressUpdateTask: Runnable = Runnable { updateProgress() }

    /**
     * Lower bound for the delay between progress updates while playing.
     */
    private val minUpdateIntervalMs = 200L

    private val period = Timeline.Period()
    private val window = Timeline.Window()
    /**
     * Grown by doubling as ad groups are found, so the size can exceed the valid count; listeners
     * get the count separately and must read only that many entries.
     */
    private var adGroupTimesMs = LongArray(0)
    private var playedAdGroups = BooleanArray(0)
    private val pendingAdGroupTimesMs = LongArray(0)
    private val pendingPlayedAdGroups = BooleanArray(0)

    internal fun updatePlayPauseButtons() {
        if (!attached) {
            return
        }
        // Needs both the play/pause command and, when the timeline can be read, a non-empty
        // timeline; with no player every listener gets false.
        var enabled = player != null && player!!.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)

        if (player != null && player!!.isCommandAvailable(Player.COMMAND_GET_TIMELINE)) {
            enabled = enabled and !player!!.currentTimeline.isEmpty
        }

        for (i in 0 until listeners.count()) {
            listeners[i].onPlayPauseEnabled(enabled, Util.shouldShowPlayButton(player))
        }
    }

    internal fun updateSeekButtons() {
        if (!attached) {
            return
        }
        // Seeking, rewind and fast forward all require isSeekable, while previous and next depend
        // only on their own commands, so they can stay enabled on unseekable media.
        val enabled = player != null && player!!.isSeekable
        for (i in 0 until listeners.count()) {
            listeners[i].onSeekingEnabled(enabled)
        }

        var previousEnabled = player != null && player!!.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)
        for (i in 0 until listeners.count()) {
            listeners[i].onPreviousEnabled(previousEnabled)
        }

        var rewindEnabled = player != null && player!!.isCommandAvailable(Player.COMMAND_SEEK_BACK)
        rewindEnabled = rewindEnabled and enabled
        for (i in 0 until listeners.count()) {
            listeners[i].onRewindEnabled(rewindEnabled)
        }

        var fastForwardEnabled = player != null && player!!.isCommandAvailable(Player.COMMAND_SEEK_FORWARD)
        fastForwardEnabled = fastForwardEnabled and enabled
        for (i in 0 until listeners.count()) {
            listeners[i].onFastForwardEnabled(fastForwardEnabled)
        }

        var nextEnabled = player != null && player!!.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)
        for (i in 0 until listeners.count()) {
            listeners[i].onNextEnabled(nextEnabled)
        }
    }

    internal fun updateTrackSettingsButton() {
        if (!attached) {
            return
        }
        // Enabled only when the player exposes tracks and at least one track group exists.
        val trackSelectionAvailable = (
                player != null
                && player!!.isCommandAvailable(Player.COMMAND_GET_TRACKS)
                && player!!.currentTracks.groups.isNotEmpty())
        for (i in 0 until listeners.count()) {
            listeners[i].onTrackSettingsEnabled(trackSelectionAvailable)
        }
    }

    internal fun updateRepeatModeButton() {
        if (!attached) {
            return
        }
        for (i in 0 until listeners.count()) {
            // Always reports the repeat toggle as disabled, whatever the player's repeat mode.
            listeners[i].onRepeatToggleEnabled(false)
        }
    }

    internal fun updateShuffleButton() {
        // Unlike the other enable updates, nothing is reported when there is no player, so
        // listeners keep their previous shuffle state.
        if (!attached || player == null) {
            return
        }
        val shuffleEnabled = player!!.isCommandAvailable(Player.COMMAND_SET_SHUFFLE_MODE)
        for (i in 0 until listeners.count()) {
            listeners[i].onShuffleEnabled(shuffleEnabled, player!!.shuffleModeEnabled)
        }
    }

    internal fun updateABRepeatButton() {
        if (!attached) {
            return
        }
        val isSeekEnabled = player != null && player!!.isSeekable
        for (i in 0 until listeners.count()) {
            listeners[i].onABRepeatChangeEnabled(isSeekEnabled)
        }
    }

    internal fun updatePlaybackSpeedList() {
        // Runs without checking attached, so listeners get the current speed even while detached.
        if (player == null) {
            return
        }
        for (i in 0 until listeners.count()) {
            listeners[i].onPlaybackRateChange(player!!.playbackParameters.speed)
        }
    }

    internal fun updateTitle() {
        if (attached && player != null) {
            // Nothing is sent when the current item has no title.
            player!!.currentMediaItem?.title?.let {
                for (i in 0 until listeners.count()) {
                    listeners[i].onUpdateTitle(it.toString())
                }
            }
        }
    }

    internal fun updateTimelineState() {
        if (player == null) {
            return
        }
        // Sums window durations in microseconds; it is converted to milliseconds only when
        // reported.
        var durationUs: Long = 0
        var adGroupCount = 0
        var windowOffsetInFirstPeriodMs: Long = 0
        // Without the timeline command the player is treated as having an empty timeline, which
        // falls through to the contentDuration branch.
        val timeline =
            if (player!!.isCommandAvailable(Player.COMMAND_GET_TIMELINE)) player!!.currentTimeline else Timeline.EMPTY
        if (!timeline.isEmpty) {
            val currentWindowIndex: Int = player!!.currentMediaItemIndex
            val firstWindowIndex = currentWindowIndex
            val lastWindowIndex = currentWindowIndex
            // The range covers just the current window, so only its duration and ad groups are
            // collected.
            for (i in firstWindowIndex..lastWindowIndex) {
                if (i == currentWindowIndex) {
                    windowOffsetInFirstPeriodMs = Util.usToMs(durationUs)
                }
                timeline.getWindow(i, window)
                // An unknown window duration stops collection; ad groups already found are kept
                // and durationUs stays at what was summed before.
                if (window.durationUs == C.TIME_UNSET) {
                    // The window's duration is not known yet, so stop collecting here.
                    Preconditions.checkState(true)
                    break
                }
                for (j in window.firstPeriodIndex..window.lastPeriodIndex) {
                    timeline.getPeriod(j, period)
                    val periodAdGroupCount = period.adGroupCount
                    // Starts at removedAdGroupCount so ad groups the period has dropped get no
                    // marker.
                    for (adGroupIndex in period.removedAdGroupCount until periodAdGroupCount) {
                        var adGroupTimeInPeriodUs = period.getAdGroupTimeUs(adGroupIndex)
                        // Long.MIN_VALUE marks an ad group at the end of the period; it is placed
                        // at the period duration, or skipped when that duration is unknown. For
                        // example, a 30 s period at window position 0 puts the marker at 30000 ms.
                        if (adGroupTimeInPeriodUs == Long.MIN_VALUE) {
                            if (period.durationUs == C.TIME_UNSET) {
                                continue
                            }
                            adGroupTimeInPeriodUs = period.durationUs
                        }
                        val adGroupTimeInWindowUs: Long =
                            adGroupTimeInPeriodUs + period.positionInWindowUs
                        // Groups that would fall before the window start are dropped.
                        if (adGroupTimeInWindowUs >= 0) {
                            // When full, both arrays double together, growing 0, 1, 2, 4, so they
                            // stay parallel and each new group costs amortized constant time.
                            if (adGroupCount == adGroupTimesMs.size) {
                                val newLength =
                                    if (adGroupTimesMs.size == 0) 1 else adGroupTimesMs.size * 2
                                adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, newLength)
                                playedAdGroups = Arrays.copyOf(playedAdGroups, newLength)
                            }
                            adGroupTimesMs[adGroupCount] =
                                    Util.usToMs(durationUs + adGroupTimeInWindowUs)
                            playedAdGroups[adGroupCount] = period.hasPlayedAdGroup(adGroupIndex)
                            adGroupCount++
                        }
                    }
                }
                durationUs += window.durationUs
            }
        } else {
            // An empty timeline still shows a duration when the player knows its content duration;
            // C.TIME_UNSET leaves it at 0.
            if (player!!.isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) {
                val playerDurationMs: Long = player!!.contentDuration
                if (playerDurationMs != C.TIME_UNSET) {
                    durationUs = Util.msToUs(playerDurationMs)
                }
            }
        }
        windowOffsetMs = windowOffsetInFirstPeriodMs
        val durationMs = Util.usToMs(durationUs)
        for (i in 0 until listeners.count()) {
            listeners[i].onDurationChange(durationMs)
        }
        // The pending arrays are appended after the collected groups, and the arrays are resized
        // to the exact total only when the doubled size is too small.
        val totalAdGroupCount = adGroupCount + pendingAdGroupTimesMs.size
        if (totalAdGroupCount > adGroupTimesMs.size) {
            adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, totalAdGroupCount)
            playedAdGroups = Arrays.copyOf(playedAdGroups, totalAdGroupCount)
        }
        System.arraycopy(
                pendingAdGroupTimesMs, /* srcPos= */
                0,
                adGroupTimesMs,
                adGroupCount,
                pendingAdGroupTimesMs.size
        )
        System.arraycopy(
                pendingPlayedAdGroups, /* srcPos= */
                0,
                playedAdGroups,
                adGroupCount,
                pendingAdGroupTimesMs.size
        )
        for (i in 0 until listeners.count()) {
            listeners[i].onAdGroupTimesChange(
                    adGroupTimesMs,
                    playedAdGroups,
                    totalAdGroupCount
            )
        }
        // Refreshes the position at once, which also starts or stops the periodic progress task.
        updateProgress()
    }

    internal fun updateProgress() {
        if (!attached || player == null) {
            return
        }
        var currentPosition: Long = 0
        var currentBufferedPosition: Long = 0
        if (player!!.isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) {
            // Positions are content positions shifted by windowOffsetMs; without the current-item
            // command both are reported as 0.
            currentPosition = windowOffsetMs + player!!.contentPosition
            currentBufferedPosition = windowOffsetMs + player!!.contentBufferedPosition
        }

        for (i in 0 until listeners.count()) {
            listeners[i].onProgressChange(currentPosition, currentBufferedPosition)
        }

        // Remove scheduled updates.
        handler.removeCallbacks(progressUpdateTask)
        // Schedule an update if necessary.
        val playbackState: Int = if (player == null) Player.STATE_IDLE else player!!.playbackState
        // While playing, the next update aims at the next whole second, capped at 200 ms of media
        // time, divided by speed, then clamped to 200..1000 ms. At position 3850 ms and speed 1:
        // min(200, 150) = 150, clamped up to 200. At speed 0.5: 200 / 0.5 = 400 ms. A non-positive
        // speed uses 1000 ms.
        if (player!!.isPlaying) {
            // Schedule an update for the next playback position change.
            val mediaTimeDelayMs: Long = 200
            val mediaTimeUntilNextFullSecondMs =
                    1000 - currentPosition % 1000
            var delayMs = Math.min(mediaTimeDelayMs, mediaTimeUntilNextFullSecondMs)
            // Limit delay to the start of the next full second to ensure position display is smooth.
            var playbackSpeed = player!!.playbackParameters.speed
            delayMs = if (playbackSpeed > 0) {
                (delayMs / playbackSpeed).toLong()
            } else {
                (1000.toLong())
            }

            handler.postDelayed(
                    progressUpdateTask,
                    Util.constrainValue(delayMs, minUpdateIntervalMs, 1000.toLong())
            )
        } else if (
            playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
            // When not playing but buffering or ready, the position is rechecked once a second;
            // ended or idle players schedule nothing, so the loop stops until updateProgress is
            // called again.
            handler.postDelayed(progressUpdateTask, 1000.toLong())
        }
    }

    fun addListener( listener: Listener ) {
        // Duplicates are allowed, so a listener added twice is called twice per update; a listener
        // added after attach receives nothing until the next update.
        listeners.add(listener)
    }

    fun removeListener( listener: Listener ) {
        listeners.remove(listener)
    }

    fun onAttachedToWindow() {
        // Must be set before the refresh calls, since each of them returns early while attached is
        // false.
        attached = true

        updatePlayPauseButtons()
        updateSeekButtons()
        if (attached) {
            val isSeekEnabled = player != null && player!!.isSeekable
            for (i in 0 until listeners.count()) {
                listeners[i].onABRepeatChangeEnabled(isSeekEnabled)
            }
        }
        updateTrackSettingsButton()
        updateTimelineState()

        if (attached && player != null) {
            player!!.currentMediaItem?.title?.let {
                for (i in 0 until listeners.count()) {
                    listeners[i].onUpdateTitle(it.toString())
                }
            }
        }
    }

    fun onDetachedFromWindow() {
        attached = false
        // Stops the progress loop; it restarts only when updateProgress runs again while attached.
        handler.removeCallbacks(progressUpdateTask)
    }
}
