/*
 * Routes input from the classic control view to the media player, and pushes player and UI-state
 * callbacks back into that view's widgets. Button clicks, long presses on the speed buttons, press
 * and release on the seek buttons, and time bar scrubbing turn into player calls or view actions.
 * Each callback first gets the view from a weak reference and does nothing once it has been
 * collected. Most enable and progress updates change widgets only while isControlVisible is true.
 * Scrubbing is paired through mediaPlayer.isScrubbing: start runs only when no scrub is active,
 * and move and stop run only while one is.
 */
package com.peldavo.nplayer.sdk

import android.view.MotionEvent
import android.view.View
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.ui.TimeBar
import com.peldavo.nplayer.sdk.extensions.OnLongPressListener
import com.peldavo.nplayer.sdk.extensions.activity
import java.lang.ref.WeakReference
import java.time.Duration
import kotlin.math.round

class ClassicControlViewListener(classicControlView: MediaPlayerClassicControlView):
    MediaPlayer.Listener, View.OnTouchListener, MediaPlayerControlUiState.Listener, View.OnClickListener, OnLongPressListener, TimeBar.OnScrubListener {
    /**
     * Because the view is held weakly, this listener does not keep it reachable, so every method
     * must handle get() returning null.
     */
    private val controlViewRef: WeakReference<MediaPlayerClassicControlView> = WeakReference(classicControlView)

    override fun onClick(view: View?) {
        val controlView = controlViewRef.get() ?: return
        // Every click resets auto-hide before dispatch, even for a view that matches no branch
        // below.
        controlView.resetAutoHideControl()
        when (view) {
            controlView.playPauseButton -> {
                Util.handlePlayPauseButtonAction(controlView.mediaPlayer)
            }
            controlView.previousButton -> {
                controlView.mediaPlayer.seekToPrevious()
            }
            controlView.nextButton -> {
                controlView.mediaPlayer.seekToNext()
            }
            controlView.closeButton -> {
                controlView.hostContext.activity()?.finish()
            }
            controlView.pipButton -> {
                controlView.enterPictureInPicture()
            }
            controlView.speedUpButton -> {
                // A tap adds 0.1 and then rounds, so 1.0 becomes 1.1; at 4.0 the clamp keeps it at
                // 4.0, so further taps change nothing.
                setPlaybackSpeed(controlView.mediaPlayer, controlView.mediaPlayer.playbackParameters.speed + 0.1f)
            }
            controlView.speedResetButton -> {
                setPlaybackSpeed(controlView.mediaPlayer, 1f)
            }
            controlView.speedDownButton -> {
                // At 0.1 this gives 0.0, which the clamp raises back to 0.1.
                setPlaybackSpeed(controlView.mediaPlayer, controlView.mediaPlayer.playbackParameters.speed - 0.1f)
            }
            controlView.lockButton -> {
                controlView.lockScreen()
            }
            controlView.resizeButton -> {
                controlView.changeResizeModeToNext()
            }
            controlView.orientationLockButton -> {
                controlView.toggleOrientationLock()
            }
            controlView.repeatButton -> {
                controlView.toggleRepeat()
            }
            controlView.repeatStartButton -> {
                controlView.toggleRepeatStartPosition()
            }
            controlView.repeatEndButton -> {
                controlView.toggleRepeatEndPosition()
            }
            controlView.settingsButton -> {
                controlView.openSettings()
            }
            controlView.extraButton -> {
                controlView.handleExtraClick(view)
            }
        }
    }

    /**
     * Steps the speed the same way as a click on these buttons, but does not reset auto-hide; long
     * presses on any other view are ignored.
     */
    override fun onLongPress(view: View) {
        val controlView = controlViewRef.get() ?: return
        when (view) {
            controlView.speedUpButton -> {
                setPlaybackSpeed(controlView.mediaPlayer, controlView.mediaPlayer.playbackParameters.speed + 0.1f)
            }
            controlView.speedDownButton -> {
                setPlaybackSpeed(controlView.mediaPlayer, controlView.mediaPlayer.playbackParameters.speed - 0.1f)
            }
        }
    }

    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        controlViewRef.get()?.run {
            // If a scrub is already active, a second start is ignored, so the first start position
            // is kept; auto-hide is removed for the length of the drag.
            if (!mediaPlayer.isScrubbing) {
                mediaPlayer.startScrubbing(Duration.ofMillis(position))
                updatePositionText(position)
                removeAutoHideControl()
            }
        }
    }

    override fun onScrubMove(timeBar: TimeBar, position: Long) {
        controlViewRef.get()?.apply {
            if (mediaPlayer.isScrubbing) {
                mediaPlayer.updateScrubbing(Duration.ofMillis(position))
                updatePositionText(position)
            }
        }
    }

    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
        controlViewRef.get()?.apply {
            if (mediaPlayer.isScrubbing) {
                // The final position goes to stopScrubbing only when the scrub was not canceled;
                // a canceled scrub ends at the player's current time. Auto-hide restarts either way.
                mediaPlayer.stopScrubbing(if (canceled) mediaPlayer.currentTime else Duration.ofMillis(position))
                resetAutoHideControl()
            }
        }
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        val controlView = controlViewRef.get() ?: return false
        // Pressing a seek button starts a continuous seek and lifting the finger, or a canceled
        // gesture, ends it. Other actions are ignored.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view) {
                    controlView.seekBackButton -> {
                        controlView.beginSeekBack()
                    }
                    controlView.seekForwardButton -> {
                        controlView.beginSeekForward()
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                when (view) {
                    controlView.seekBackButton -> {
                        controlView.endSeekBack()
                    }
                    controlView.seekForwardButton -> {
                        controlView.endSeekForward()
                    }
                }
            }
        }
        // Returning false leaves the event unconsumed, so the seek buttons still get their normal
        // press and click handling.
        return false
    }

    override fun onPlayPauseEnabled(enabled: Boolean, isPlaying: Boolean) {
        controlViewRef.get()?.run {
            if (isControlVisible) {
                // The icon shows pause while playing and play otherwise; the enabled state is
                // applied after the drawable.
                val resId = if (isPlaying) R.drawable.pause else R.drawable.play
                playPauseButton.setImageDrawable(resources.getDrawable(resId, hostContext.theme))
                updateButtonEnabled(playPauseButton, enabled)
            }
        }
    }

    override fun onSeekingEnabled(enabled: Boolean) {
        controlViewRef.get()?.run {
            if (isControlVisible) {
                timeBar.isEnabled = enabled
            }
        }
    }

    override fun onABRepeatChangeEnabled(enabled: Boolean) {
        controlViewRef.get()?.run {
            if (isControlVisible) updateButtonEnabled(repeatButton, enabled)
        }
    }

    override fun onTrackSettingsEnabled(enabled: Boolean) {
        controlViewRef.get()?.run {
            if (isControlVisible) updateButtonEnabled(settingsButton, enabled)
        }
    }

    override fun onPreviousEnabled(enabled: Boolean) {
        controlViewRef.get()?.run {
            if (isControlVisible) updateButtonEnabled(previousButton, enabled)
        }
    }

    override fun onRewindEnabled(enabled: Boolean) {
        controlViewRef.get()?.run {
            if (isControlVisible) updateButtonEnabled(seekBackButton, enabled)
        }
    }

    override fun onFastForwardEnabled(enabled: Boolean) {
        controlViewRef.get()?.run {
            if (isControlVisible) updateButtonEnabled(seekForwardButton, enabled)
        }
    }

    override fun onNextEnabled(enabled: Boolean) {
        controlViewRef.get()?.run {
            if (isControlVisible) updateButtonEnabled(nextButton, enabled)
        }
    }

    override fun onProgressChange(position: Long, bufferedPosition: Long) {
        controlViewRef.get()?.run {
            if (isControlVisible) {
                // Playback progress is skipped while a scrub or touch is active, so it does not
                // overwrite the position the user is dragging to or the text that follows it.
                if (!mediaPlayer.isScrubbing && !userTouched && !timeBarTouched) {
                    updatePositionText(position)
                    timeBar.setPosition(position)
                    timeBar.setBufferedPosition(bufferedPosition)
                }
            }
        }
    }

    /**
     * Unlike the enable and progress updates, duration is applied whether or not the controls are
     * visible.
     */
    override fun onDurationChange(duration: Long) {
        controlViewRef.get()?.run {
            timeBar.setDuration(duration)
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        controlViewRef.get()?.run {
            // PiP button visibility is recomputed from the player on both track and video-size
            // changes.
            showPipButton(mediaPlayer.allowsPictureInPicturePlayback)
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        controlViewRef.get()?.run {
            showPipButton(mediaPlayer.allowsPictureInPicturePlayback)
        }
    }

    override fun onUpdateTitle(title: String) {
        controlViewRef.get()?.run {
            titleView.text = title
        }
    }

    override fun onAdGroupTimesChange(
        adGroupTimesMs: LongArray,
        playedAdGroups: BooleanArray,
        adGroupCount: Int
    ) {
        controlViewRef.get()?.run {
            timeBar.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupCount)
        }
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        controlViewRef.get()?.run {
            updatePlaybackRate(playbackParameters.speed)
            // After every speed change, the position text is redrawn from the player's current
            // time.
            updatePositionText(mediaPlayer.currentTime.toMillis())
        }
    }

    override fun onRepeatRangeChange(repeatRange: MediaPlayer.RepeatRange?) {
        controlViewRef.get()?.run {
            updateRepeatRange(repeatRange)
        }
    }

    companion object {
        // Rounds the speed to one decimal place and clamps it to 0.1x..4x.
        private fun setPlaybackSpeed(player: MediaPlayer, newSpeed: Float)  {
            // Example: 1.26 times 10 is 12.6, which rounds to 13, giving 1.3. Example: 0.04 gives
            // 0.4, which rounds to 0, giving 0.0 and then clamped to 0.1.
            val speed = (round(newSpeed.times(10)).toInt() / 10f).coerceIn(0.1f, 4f)
            player.playbackParameters = player.playbackParameters.withSpeed(speed)
        }
    }
}
