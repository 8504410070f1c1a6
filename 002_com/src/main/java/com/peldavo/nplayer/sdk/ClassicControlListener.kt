/*
 * Routes user input and player or UI-state callbacks to one MediaPlayerClassicControlView, which
 * it holds only through a weak reference, so every callback returns early once the view has been
 * collected. Clicks, long presses, touch down and up on the seek buttons, and time-bar scrubbing
 * become player commands or view methods. The view's scrubbing flag is shared state: onScrubStart
 * sets it only for seekable media, onScrubMove and onScrubStop act only while it is set, and
 * onProgressChange skips updates while it is set. Callbacks that enable buttons are dropped while
 * the view is not visible.
 */
package com.peldavo.nplayer.sdk

import android.view.MotionEvent
import android.view.View
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.TimeBar
import com.peldavo.nplayer.sdk.extensions.OnLongPressListener
import com.peldavo.nplayer.sdk.extensions.activity
import com.peldavo.nplayer.sdk.extensions.isSeekable
import java.lang.ref.WeakReference
import kotlin.math.round

class ClassicControlListener(classicControlView: MediaPlayerClassicControlView)
    : Player.Listener,
    EventListener,
    View.OnTouchListener,
    MediaPlayerControlUiState.Listener,
    View.OnClickListener,
    OnLongPressListener,
    TimeBar.OnScrubListener {

    /**
     * A weak reference lets the player and the UI state keep this listener registered without
     * keeping the view alive.
     */
    private val viewRef = WeakReference(classicControlView)

    override fun onClick(view: View?) {
        val classicControlView = viewRef.get() ?: return
        // Any click restarts the auto-hide timer, including clicks on views that match no branch
        // below.
        classicControlView.resetAutoHideControl()

        // The clicked view is compared with each button in turn; a view that matches none does
        // nothing beyond the timer reset.
        when (view) {
            classicControlView.playPauseButton ->
                Util.handlePlayPauseButtonAction(classicControlView.mediaPlayer)
            classicControlView.previousButton ->
                classicControlView.mediaPlayer.seekToPrevious()
            classicControlView.nextButton ->
                classicControlView.mediaPlayer.seekToNext()
            classicControlView.closeButton -> {
                // If no activity can be found from the context, the close button does nothing.
                val activity = classicControlView.context.activity()
                activity?.finish()
            }
            classicControlView.pipButton ->
                classicControlView.enterPictureInPicture()
            // Each tap moves the speed by one 0.1 step, then rounds and clamps it in
            // setPlaybackSpeed, so 1.0 becomes 1.1.
            classicControlView.speedUpButton ->
                classicControlView.mediaPlayer
                    .setPlaybackSpeed(classicControlView.mediaPlayer.playbackParameters.speed + 0.1f)
            classicControlView.speedResetButton ->
                classicControlView.mediaPlayer.setPlaybackSpeed(1.0f)
            classicControlView.speedDownButton ->
                classicControlView.mediaPlayer
                    .setPlaybackSpeed(classicControlView.mediaPlayer.playbackParameters.speed - 0.1f)
            classicControlView.lockButton ->
                classicControlView.lockScreen()
            classicControlView.resizeButton ->
                classicControlView.changeResizeModeToNext()
            classicControlView.orientationButton ->
                classicControlView.toggleOrientationLock()
            classicControlView.repeatButton ->
                classicControlView.toggleRepeat()
            classicControlView.repeatStartButton ->
                classicControlView.toggleRepeatStartPosition()
            classicControlView.repeatEndButton ->
                classicControlView.toggleRepeatEndPosition()
            classicControlView.settingsButton ->
                classicControlView.openSettings()
            // The menu button is the only branch that passes the clicked view on to the control
            // view.
            classicControlView.menuButton ->
                classicControlView.handleButtonClick(view)
        }
    }

    /**
     * A long press applies the same single 0.1 speed step as a tap but leaves the auto-hide timer
     * alone.
     */
    override fun onLongPress(view: View) {
        val classicControlView = viewRef.get() ?: return
        when (view) {
            classicControlView.speedUpButton ->
                classicControlView.mediaPlayer
                    .setPlaybackSpeed(classicControlView.mediaPlayer.playbackParameters.speed + 0.1f)
            classicControlView.speedDownButton ->
                classicControlView.mediaPlayer
                    .setPlaybackSpeed(classicControlView.mediaPlayer.playbackParameters.speed - 0.1f)
        }
    }

    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        val classicControlView = viewRef.get() ?: return
        // For non-seekable media, scrubbing stays false, so onScrubMove and onScrubStop ignore the
        // rest of this gesture.
        if (!classicControlView.mediaPlayer.isSeekable) {
            return
        }
        classicControlView.scrubbing = true
        classicControlView.updateTimeText(position)
        // Auto-hide is suspended for the whole drag; onScrubStop restarts it.
        classicControlView.removeAutoHideControl()
    }

    override fun onScrubMove(timeBar: TimeBar, position: Long) {
        val classicControlView = viewRef.get() ?: return
        if (!classicControlView.scrubbing) {
            return
        }
        classicControlView.updateTimeText(position)
    }

    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
        val classicControlView = viewRef.get() ?: return
        if (!classicControlView.scrubbing) {
            return
        }
        classicControlView.scrubbing = false
        // A canceled scrub does not seek, and the time text keeps the last dragged position until
        // the next progress update.
        if (!canceled) {
            classicControlView.seekToTimeBarPosition(
                classicControlView.mediaPlayer,
                position
            )
        }
        classicControlView.resetAutoHideControl()
    }

    /**
     * Press and hold on rewind or fast-forward: ACTION_DOWN starts a continuous seek and ACTION_UP
     * or ACTION_CANCEL ends it. Only those actions are handled.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        val classicControlView = viewRef.get() ?: return false
        return when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view) {
                    classicControlView.rewindButton -> classicControlView.beginSeekBack()
                    classicControlView.fastForwardButton -> classicControlView.beginSeekForward()
                }
                // Returning false leaves the event unconsumed, so the button still gets its normal
                // press and click handling.
                false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                when (view) {
                    classicControlView.rewindButton -> classicControlView.endSeekBack()
                    classicControlView.fastForwardButton -> classicControlView.endSeekForward()
                }
                false
            }
            else -> {
                false
            }
        }
    }

    override fun onPlayPauseEnabled(enabled: Boolean, isPaused: Boolean) {
        val classicControlView = viewRef.get() ?: return
        // While the view is hidden, the icon and enabled state are not updated.
        if (!classicControlView.isVisible) {
            return
        }

        // A paused player shows the play icon, the action the next tap will take.
        val pausePlayResID = if (isPaused) R.drawable.play else R.drawable.pause
        classicControlView.playPauseButton.setImageDrawable(
            classicControlView.resources.getDrawable(
                pausePlayResID,
                classicControlView.context.theme
            )
        )
        classicControlView.updateButtonEnabled(
            classicControlView.playPauseButton,
            enabled
        )
    }

    override fun onSeekingEnabled(enabled: Boolean) {
        val classicControlView = viewRef.get() ?: return
        if (!classicControlView.isVisible) {
            return
        }
        classicControlView.timeBar.setEnabled(enabled)
    }

    override fun onABRepeatChangeEnabled(enabled: Boolean) {
        val classicControlView = viewRef.get() ?: return
        if (!classicControlView.isVisible) {
            return
        }
        classicControlView.updateButtonEnabled(classicControlView.repeatButton, enabled)
    }

    override fun onTrackSettingsEnabled(enabled: Boolean) {
        val classicControlView = viewRef.get() ?: return
        if (!classicControlView.isVisible) {
            return
        }
        classicControlView.updateButtonEnabled(classicControlView.settingsButton, enabled)
    }

    override fun onPreviousEnabled(enabled: Boolean) {
        val classicControlView = viewRef.get() ?: return
        if (!classicControlView.isVisible) {
            return
        }
        classicControlView.updateButtonEnabled(classicControlView.previousButton, enabled)
    }

    override fun onRewindEnabled(enabled: Boolean) {
        val classicControlView = viewRef.get() ?: return
        if (!classicControlView.isVisible) {
            return
        }
        classicControlView.updateButtonEnabled(classicControlView.rewindButton, enabled)
    }

    override fun onFastForwardEnabled(enabled: Boolean) {
        val classicControlView = viewRef.get() ?: return
        if (!classicControlView.isVisible) {
            return
        }
        classicControlView.updateButtonEnabled(classicControlView.fastForwardButton, enabled)
    }

    override fun onNextEnabled(enabled: Boolean) {
        val classicControlView = viewRef.get() ?: return
        if (!classicControlView.isVisible) {
            return
        }
        classicControlView.updateButtonEnabled(classicControlView.nextButton, enabled)
    }

    override fun onProgressChange(position: Long, bufferedPosition: Long) {
        val classicControlView = viewRef.get() ?: return
        // Progress from the player is ignored while the user drags, touches, or while
        // ignoreProgress is set, so it cannot overwrite the position the user is choosing.
        if (!classicControlView.isVisible
            || classicControlView.scrubbing
            || classicControlView.userTouched
            || classicControlView.ignoreProgress) {
            return
        }
        // Both setters need the time bar to be a DefaultTimeBar; any other TimeBar implementation
        // throws ClassCastException.
        classicControlView.updateTimeText(position)
        (classicControlView.timeBar as DefaultTimeBar).setPosition(position)
        (classicControlView.timeBar as DefaultTimeBar).setBufferedPosition(bufferedPosition)
    }

    /**
     * Unlike progress, the duration is applied even while the view is hidden.
     */
    override fun onDurationChange(duration: Long) {
        val classicControlView = viewRef.get() ?: return
        classicControlView.timeBar.setDuration(duration)
    }

    /**
     * The PiP button's visibility is re-evaluated whenever the tracks change.
     */
    override fun onTracksChanged(tracks: Tracks) {
        val classicControlView = viewRef.get() ?: return
        classicControlView.showPipButton(classicControlView.allowsPictureInPicturePlayback)
    }

    /**
     * The PiP button is re-evaluated on video size changes as well as on track changes.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        val classicControlView = viewRef.get() ?: return
        classicControlView.showPipButton(classicControlView.allowsPictureInPicturePlayback)
    }

    override fun onUpdateTitle(title: String) {
        val classicControlView = viewRef.get() ?: return
        classicControlView.titleView.text = title
    }

    /**
     * This callback also casts the time bar to DefaultTimeBar to pass on the ad group positions
     * and played flags.
     */
    override fun onAdGroupTimesChange(adGroupTimesMs: LongArray, playedAdGroups: BooleanArray, adGroupCount: Int) {
        val classicControlView = viewRef.get() ?: return
        (classicControlView.timeBar as DefaultTimeBar).setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupCount)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        val classicControlView = viewRef.get() ?: return
        classicControlView.updatePlaybackRate(playbackParameters.speed)
        // After the rate label is updated, the time text is refreshed at the player's current
        // position.
        classicControlView.updateTimeText(classicControlView.mediaPlayer.currentTime.toMillis())
    }

    override fun onRepeatRangeChange(range: MediaPlayer.RepeatRange) {
        val classicControlView = viewRef.get() ?: return
        classicControlView.applyRepeatRange(range)
    }

    override fun onResizeModeChange(resizeMode: Int) {
        val classicControlView = viewRef.get() ?: return
        classicControlView.resizeScreen(resizeMode)
    }

    companion object {
        /**
         * Rounding to tenths removes float drift from repeated 0.1 steps: 1.2f + 0.1f gives about
         * 1.3000001, times 10 rounds to 13, so the result is 1.3. At 4.0, a step up gives 4.1,
         * clamped back to 4.0; at 0.1, a step down gives 0.0, raised to 0.1.
         */
        private fun MediaPlayer.setPlaybackSpeed(speed: Float) {
            // Round to one decimal place and clamp to the supported speed range
            val newSpeed = round(speed * 10).toInt() / 10f
            this.playbackParameters = this.playbackParameters.withSpeed(newSpeed.coerceIn(0.1f, 4.0f))
        }
    }
}
