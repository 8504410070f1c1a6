/*
 * Turns the state of an attached media3 Player into enable flags, progress, duration, ad-group
 * markers and title callbacks for any number of registered Listener objects. Setting player moves
 * the internal event listener from the old player to the new one and pushes a full refresh.
 * onAttachedToWindow sets the attached flag and pushes the same refresh, and most update methods
 * do nothing until that flag is set. updateAdGroupTimes computes the window offset that
 * updateProgress adds to positions, and updateProgress reschedules itself on the main-thread
 * handler while playback is active. onDetachedFromWindow clears the flag and cancels the pending
 * progress update.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.os.Handler

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util

import com.peldavo.nplayer.sdk.extensions.isSeekable
import com.peldavo.nplayer.sdk.extensions.title

import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds

@OptIn(UnstableApi::class)
class MediaPlayerControlUiState(context: Context) {
    /**
     * Every method has an empty default body, so an implementation overrides only the callbacks it
     * needs; all calls come from the update methods below.
     */
    interface Listener {
        /**
         * enabled is false when there is no player, when play/pause is not an available command,
         * or when the timeline can be read and is empty; shouldShowPlayButton is passed through
         * from Util.shouldShowPlayButton.
         */
        fun onPlayPauseEnabled(
            enabled: Boolean,
            shouldShowPlayButton: Boolean,
        ) {
        }

        /**
         * Sent with the player's isSeekable value, or false when there is no player.
         */
        fun onSeekingEnabled(enabled: Boolean) {}

        /**
         * Follows the same isSeekable value as onSeekingEnabled.
         */
        fun onABRepeatChangeEnabled(enabled: Boolean) {}

        /**
         * True only when track info can be read and the current tracks contain at least one group.
         */
        fun onTrackSettingsEnabled(enabled: Boolean) {}

        /** Called when the availability of the seek to previous button changes. */
        fun onPreviousEnabled(enabled: Boolean) {}

        /** Called when the availability of the rewind buttons changes. */
        fun onRewindEnabled(enabled: Boolean) {}

        /** Called when the availability of the fast forward button changes. */
        fun onFastForwardEnabled(enabled: Boolean) {}

        /** Called when the availability of the seek to next button changes. */
        fun onNextEnabled(enabled: Boolean) {}

        /** Called when the availability of the repeat toggle changes. */
        fun onRepeatToggleEnabled(enabled: Boolean) {}

        /** Called when the availability of the shuffle button changes. */
        fun onShuffleEnabled(
            enabled: Boolean,
            shuffleModeEnabled: Boolean,
        ) {
        }

        /** Called when the repeat mode changes. */
        fun onRepeatToggleChange(repeatMode: Int) {}

        /**
         * Both values are in milliseconds and already include currentWindowOffsetMs.
         */
        fun onProgressChange(
            positionMs: Long,
            bufferedPositionMs: Long,
        ) {
        }

        fun onDurationChange(durationMs: Long) {}

        fun onUpdateTitle(title: String) {}

        /**
         * The arrays can be longer than totalAdGroupCount because their capacity doubles as groups
         * are added; only the first totalAdGroupCount entries are valid.
         */
        fun onAdGroupTimesChange(
            adGroupTimesMs: LongArray,
            playedAdGroups: BooleanArray,
            totalAdGroupCount: Int,
        ) {
        }

        /**
         * Sent with the player's current playback speed, where 1.0 is normal speed.
         */
        fun onPlaybackRateChange(playbackRate: Float) {}
    }

    /**
     * Registered on whichever Player is set, and removed again when that player is replaced.
     */
    private val playerListener = UiStateEventListener(this)
    /**
     * Bound to the main looper, so progressRunnable and each of its reposts run on the main
     * thread.
     */
    private val handler: Handler = context.mainLooper.let(::Handler)

    private val listeners = mutableListOf<Listener>()

    /**
     * The event listener is removed from the old player before it is added to the new one, so
     * events from a replaced player stop arriving. Of the refresh calls that follow, only
     * updateAdGroupTimes sends anything while the view is detached.
     */
    var player: Player? = null
        set(value) {
            field?.removeListener(playerListener)
            field = value
            value?.addListener(playerListener)
            updatePlayPauseState()
            updateSeekButtons()
            updateABRepeatButton()
            updateTrackSettings()
            updateAdGroupTimes()
            updateTitle()
        }

    private val progressRunnable = Runnable(::updateProgress)
    /**
     * 200 ms is both the shortest delay between progress updates and the cap applied before speed
     * adjustment.
     */
    private val minUpdateIntervalMs = 200.milliseconds.inWholeMilliseconds

    /**
     * Milliseconds from the timeline start to the current window; set in updateAdGroupTimes and
     * added to both positions in updateProgress.
     */
    private var currentWindowOffsetMs = 0L
    /**
     * Scratch objects filled by getPeriod and getWindow and reused on every pass instead of
     * allocating new ones.
     */
    private val period = Timeline.Period()
    private val window = Timeline.Window()

    /**
     * These arrays grow by doubling as groups are found and are never shrunk, so their length can
     * exceed the current group count.
     */
    private var adGroupTimesMs = LongArray(0)
    private var playedAdGroups = BooleanArray(0)
    private val extraAdGroupTimesMs = LongArray(0)
    private val extraPlayedAdGroups = BooleanArray(0)

    /**
     * Set by onAttachedToWindow and cleared by onDetachedFromWindow; gates most callbacks and all
     * progress scheduling.
     */
    private var attached = false

    internal fun updatePlayPauseState() {
        if (!attached) return
        val shouldShowPlayButton = Util.shouldShowPlayButton(player)
        val enabled =
            player?.let {
                it.isCommandAvailable(Player.COMMAND_PLAY_PAUSE) &&
                    !(it.isCommandAvailable(Player.COMMAND_GET_TIMELINE) && it.currentTimeline.isEmpty)
            } ?: false
        listeners.forEach {
            it.onPlayPauseEnabled(enabled, shouldShowPlayButton)
        }
    }

    internal fun updateSeekButtons() {
        if (!attached) return
        val hasMedia = player?.isSeekable ?: false
        val enableSeeking = hasMedia
        listeners.forEach { it.onSeekingEnabled(enableSeeking) }
        // Previous and next depend only on the player's commands, not on isSeekable, so they can
        // stay enabled for unseekable media.
        val enablePrevious = player?.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS) ?: false
        listeners.forEach { it.onPreviousEnabled(enablePrevious) }
        // Rewind and fast forward need both the command and seekable media.
        listeners.forEach { it.onRewindEnabled(player?.isCommandAvailable(Player.COMMAND_SEEK_BACK) == true && hasMedia) }
        listeners.forEach { it.onFastForwardEnabled(player?.isCommandAvailable(Player.COMMAND_SEEK_FORWARD) == true && hasMedia) }
        listeners.forEach { it.onNextEnabled(player?.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) ?: false) }
    }

    /**
     * Always reports false, whatever the player supports.
     */
    internal fun updateRepeatModeButton() {
        if (!attached) return
        listeners.forEach {
            it.onRepeatToggleEnabled(false)
        }
    }

    internal fun updateShuffleButton() {
        if (!attached) return
        // With no player, no shuffle callback is sent at all, so listeners keep their last value.
        val player = player ?: return
        val enabled = player.isCommandAvailable(Player.COMMAND_SET_SHUFFLE_MODE)
        listeners.forEach {
            it.onShuffleEnabled(enabled, player.shuffleModeEnabled)
        }
    }

    internal fun updateABRepeatButton() {
        if (!attached) return
        val enabled = player?.isSeekable ?: false
        listeners.forEach {
            it.onABRepeatChangeEnabled(enabled)
        }
    }

    /**
     * Runs without checking attached and sends nothing when there is no player.
     */
    internal fun updatePlaybackSpeedList() {
        val player = player ?: return
        listeners.forEach {
            it.onPlaybackRateChange(player.playbackParameters.speed)
        }
    }

    internal fun updateTrackSettings() {
        if (!attached) return
        // The short-circuit means currentTracks is read only when the player offers the tracks
        // command.
        val enabled =
            player?.isCommandAvailable(Player.COMMAND_GET_TRACKS) == true &&
                player?.currentTracks?.groups?.isNotEmpty() == true
        listeners.forEach {
            it.onTrackSettingsEnabled(enabled)
        }
    }

    /**
     * Computes the duration and the ad-group marker times in milliseconds, sends both, then
     * refreshes progress. It does not check attached, so the duration and ad-group callbacks fire
     * even while detached, while the final updateProgress returns early.
     */
    internal fun updateAdGroupTimes() {
        val player = player ?: return

        var adGroupIndex = 0
        var durationUs = 0L
        currentWindowOffsetMs = 0

        // Without the timeline command the empty timeline is used, which sends control to the
        // content-duration fallback.
        val currentTimeline = if (player.isCommandAvailable(Player.COMMAND_GET_TIMELINE)) player.currentTimeline else Timeline.EMPTY
        if (!currentTimeline.isEmpty) {
            val currentMediaItemIndex = player.currentMediaItemIndex
            // The loop covers only the current media item; durationUs is still 0 when the offset
            // is taken, so marker times are relative to that item's window.
            for (index in currentMediaItemIndex..currentMediaItemIndex) {
                if (index == currentMediaItemIndex) {
                    currentWindowOffsetMs = Util.usToMs(durationUs)
                }
                currentTimeline.getWindow(index, window)
                // A window of unknown length stops the scan, and the duration stays at whatever
                // was summed before it.
                if (window.durationUs == C.TIME_UNSET) {
                    Assertions.checkState(true)
                    break
                }
                for (periodIndex in window.firstPeriodIndex..window.lastPeriodIndex) {
                    currentTimeline.getPeriod(periodIndex, period)
                    for (groupIndex in period.removedAdGroupCount until period.adGroupCount) {
                        // Don't show groups that have been removed from the player.
                        var adGroupTimeUs = period.getAdGroupTimeUs(groupIndex)
                        // A group marked end-of-source is placed at the period's end; for example,
                        // a 60 s period puts it at 60,000,000 us.
                        if (adGroupTimeUs == C.TIME_END_OF_SOURCE) {
                            adGroupTimeUs = period.durationUs
                            if (adGroupTimeUs == C.TIME_UNSET) {
                                // Discard any trailing unknown-duration ad groups.
                                continue
                            }
                        }
                        // Converts period time to window time. A period starting 5 s before the
                        // window with a group at 2 s gives -3 s, which is skipped below.
                        val adGroupTimeInWindowUs = period.positionInWindowUs + adGroupTimeUs
                        if (adGroupTimeInWindowUs < 0) {
                            continue
                        }
                        if (adGroupIndex == adGroupTimesMs.size) {
                            // Capacity grows 0, 1, 2, 4, 8 and so on, and both arrays grow
                            // together so their indexes stay matched.
                            val newLength = if (adGroupTimesMs.isEmpty()) 1 else adGroupTimesMs.size * 2
                            adGroupTimesMs = adGroupTimesMs.copyOf(newLength)
                            playedAdGroups = playedAdGroups.copyOf(newLength)
                        }
                        // Example: with durationUs 0 and a group at 30,000,000 us in the window,
                        // the marker is 30,000 ms.
                        adGroupTimesMs[adGroupIndex] = Util.usToMs(durationUs + adGroupTimeInWindowUs)
                        playedAdGroups[adGroupIndex] = period.hasPlayedAdGroup(groupIndex)
                        adGroupIndex++
                    }
                }
                durationUs += window.durationUs
            }
        } else {
            // With no timeline, the content duration is the only source; if it is unset, the
            // duration stays 0 and no markers are produced.
            if (player.isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) {
                val contentDurationMs = player.contentDuration
                if (contentDurationMs != C.TIME_UNSET) {
                    durationUs = Util.msToUs(contentDurationMs)
                }
            }
        }
        val durationMs = Util.usToMs(durationUs)
        listeners.forEach { it.onDurationChange(durationMs) }

        // Copy any extra ad groups over.
        val adGroupCount = adGroupIndex + extraAdGroupTimesMs.size
        // Grows to the exact count only when doubling has left too little room.
        if (adGroupCount > adGroupTimesMs.size) {
            adGroupTimesMs = adGroupTimesMs.copyOf(adGroupCount)
            playedAdGroups = playedAdGroups.copyOf(adGroupCount)
        }
        extraAdGroupTimesMs.copyInto(adGroupTimesMs, adGroupIndex, endIndex = extraAdGroupTimesMs.size)
        // Both copies end at the times array's size, so the two arrays stay aligned.
        extraPlayedAdGroups.copyInto(playedAdGroups, adGroupIndex, endIndex = extraAdGroupTimesMs.size)
        listeners.forEach {
            it.onAdGroupTimesChange(adGroupTimesMs, playedAdGroups, adGroupCount)
        }

        // Refresh the progress.
        updateProgress()
    }

    internal fun updateTitle() {
        if (!attached) return
        // No callback is sent when there is no player, no current item or no title, so listeners
        // keep the previous title.
        val title = player?.currentMediaItem?.title?.toString()
        if (title != null) {
            listeners.forEach {
                it.onUpdateTitle(title)
            }
        }
    }

    internal fun updateProgress() {
        if (!attached) return
        val player = player ?: return

        // Update UI.
        val position = if (player.isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) player.contentPosition + currentWindowOffsetMs else 0L
        val bufferedPosition =
            if (player.isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) {
                player.contentBufferedPosition + currentWindowOffsetMs
            } else {
                0L
            }

        listeners.forEach {
            it.onProgressChange(
                position,
                bufferedPosition,
            )
        }

        // Cancel any pending updates and schedule a new one if necessary.
        handler.removeCallbacks(progressRunnable)
        val playbackState = player.playbackState
        if (player.isPlaying) {
            // Schedule an update for the next scheduled time that affects the UI.
            val delayMs: Long
            // Example at 1x: a position of 12,340 ms leaves 660 ms to the next second, and the
            // minimum with 200 gives 200; at 0.5x the delay becomes 400 ms.
            val mediaTimeUntilNextFullSecondMs = 1000 - position % 1000
            delayMs = min(minUpdateIntervalMs, mediaTimeUntilNextFullSecondMs)
            val playbackSpeed = player.playbackParameters.speed
            // A speed of 0 or below falls back to 1000 ms. After the constraint the delay always
            // lies between 200 and 1000 ms, so a position 50 ms short of a full second still waits
            // 200 ms.
            val speedAdjustedDelayMs = if (playbackSpeed > 0) (delayMs / playbackSpeed).toLong() else 1000L
            handler.postDelayed(progressRunnable, Util.constrainValue(speedAdjustedDelayMs, minUpdateIntervalMs, 1000L))
        } else if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
            // When not playing but neither ended nor idle, for example paused or buffering,
            // progress is polled once a second; ended or idle ends the loop.
            handler.postDelayed(progressRunnable, 1000L)
        }
    }

    fun addListener(listener: Listener) {
        // Duplicates are allowed, so a listener added twice gets every callback twice; a new
        // listener receives nothing until the next update.
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        // Removes only the first matching occurrence.
        listeners.remove(listener)
    }

    /**
     * Sends the same full refresh as the player setter, now that the attached check passes;
     * updateAdGroupTimes ends by calling updateProgress, which starts the scheduled progress loop.
     */
    fun onAttachedToWindow() {
        attached = true
        updatePlayPauseState()
        updateSeekButtons()
        updateABRepeatButton()
        updateTrackSettings()
        updateAdGroupTimes()
        updateTitle()
    }

    fun onDetachedFromWindow() {
        attached = false
        // Cancelling here stops the self-reposting progress loop; updateProgress would also stop
        // on its next run because attached is now false.
        handler.removeCallbacks(progressRunnable)
    }

    companion object
}
