/*
 * Connects the classic control view to the player in both directions. Taps, long presses,
 * press-and-release on the seek buttons and time-bar drags become player or view calls. Player and
 * UI-state updates become changes to the view's buttons, labels and time bar. Each callback first
 * takes the view from a weak reference and does nothing if it is gone, so this listener never
 * keeps the view alive. Scrubbing links three callbacks: onScrubStart opens a scrub on the player,
 * onScrubMove acts only while it is open, and onScrubStop closes it, while onProgressChange stays
 * quiet during the drag.
 */
package com.peldavo.nplayer.sdk

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.ui.TimeBar
import com.peldavo.nplayer.sdk.extensions.OnLongPressListener
import com.peldavo.nplayer.sdk.extensions.activity
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * One instance is registered as several listener kinds at once. The view that fired is found by
 * comparing the incoming View with the control view's button fields using ==.
 */
internal class MediaPlayerClassicControlListener(
    controlView: MediaPlayerClassicControlView,
) : MediaPlayer.Listener,
    View.OnTouchListener,
    MediaPlayerControlUiState.Listener,
    View.OnClickListener,
    OnLongPressListener,
    TimeBar.OnScrubListener {

    private val viewRef: WeakReference<MediaPlayerClassicControlView> =
        WeakReference(controlView)

    private companion object {

        // Rounds to one decimal place and keeps the speed within 0.1x..4x.
        fun applyPlaybackSpeed(
            player: Player,
            newPlaybackSpeed: Float,
        ) {
            // Scaling by ten and rounding removes float drift to one decimal place: (1.0f + 0.1f)
            // * 10 rounds to 11, giving 1.1. kotlin.math.round rounds halves to even, so 22.5
            // becomes 22.
            val roundedSpeed = (kotlin.math.round(newPlaybackSpeed * 10).toInt() / 10f)
            // Clamping stops steps at the ends: 4.0 + 0.1 = 4.1 becomes 4.0, and 0.1 - 0.1 = 0.0
            // becomes 0.1. Only the speed is replaced, and the pitch is kept from the current
            // parameters.
            player.playbackParameters = player.playbackParameters.withSpeed(roundedSpeed.coerceIn(0.1f, 4f))
        }
    }

    // View.OnClickListener

    override fun onClick(v: View?) {
        val view = viewRef.get() ?: return
        // Every click restarts the auto-hide timer before the button is identified, even a click
        // on a view that matches none of the branches below.
        view.resetAutoHideControl()

        if (v == view.playPauseButton) {
            // Util.handlePlayPauseButtonAction checks the player's state to choose between play
            // and pause, so one button serves both.
            Util.handlePlayPauseButtonAction(view.mediaPlayer)
        } else if (v == view.previousButton) {
            view.mediaPlayer.seekToPrevious()
        } else if (v == view.nextButton) {
            view.mediaPlayer.seekToNext()
        } else if (v == view.closeButton) {
            // Closing finishes the hosting activity. If the context resolves to no activity,
            // nothing happens.
            view.viewContext.activity()?.finish()
        } else if (v == view.pipButton) {
            view.enterPictureInPicture()
        } else if (v == view.speedUpButton) {
            // Speed steps by 0.1 from the current value in both directions, and applyPlaybackSpeed
            // rounds and clamps the result.
            val speed = view.mediaPlayer.playbackParameters.speed + 0.1f
            applyPlaybackSpeed(view.mediaPlayer, speed)
        } else if (v == view.speedResetButton) {
            applyPlaybackSpeed(view.mediaPlayer, 1f)
        } else if (v == view.speedDownButton) {
            val speed = view.mediaPlayer.playbackParameters.speed - 0.1f
            applyPlaybackSpeed(view.mediaPlayer, speed)
        } else if (v == view.lockButton) {
            view.lockScreen()
        } else if (v == view.resizeModeButton) {
            view.changeResizeModeToNext()
        } else if (v == view.orientationLockButton) {
            view.toggleOrientationLock()
        } else if (v == view.repeatButton) {
            view.toggleRepeat()
        } else if (v == view.repeatStartButton) {
            view.toggleRepeatStartPosition()
        } else if (v == view.repeatEndButton) {
            view.toggleRepeatEndPosition()
        } else if (v == view.settingsButton) {
            view.openSettings()
        } else if (v == view.menuButton) {
            view.showMenu(v)
        }
    }

    // OnLongPressListener

    override fun onLongPress(v: View) {
        val view = viewRef.get() ?: return
        // Only the two speed-step buttons react to a long press, each call moving the speed by one
        // 0.1 step as a tap does. Unlike onClick, this does not reset the auto-hide timer.
        if (v == view.speedUpButton) {
            val speed = view.mediaPlayer.playbackParameters.speed + 0.1f
            applyPlaybackSpeed(view.mediaPlayer, speed)
        } else if (v == view.speedDownButton) {
            val speed = view.mediaPlayer.playbackParameters.speed - 0.1f
            applyPlaybackSpeed(view.mediaPlayer, speed)
        }
    }

    // TimeBar.OnScrubListener

    override fun onScrubStart(
        timeBar: TimeBar,
        position: Long,
    ) {
        val view = viewRef.get() ?: return
        // The isScrubbing guard stops a second start from reopening a scrub that is already in
        // progress.
        if (!view.mediaPlayer.isScrubbing) {
            view.mediaPlayer.startScrubbing(Duration.ofMillis(position))
            view.updateTimeLabels(position)
            // Auto-hide is removed rather than reset, so the controls cannot hide during the drag.
            // onScrubStop restarts the timer.
            view.removeAutoHideControl()
        }
    }

    override fun onScrubMove(
        timeBar: TimeBar,
        position: Long,
    ) {
        val view = viewRef.get() ?: return
        // Only moves during an open scrub reach the player. The labels follow the finger's
        // position, not the playing position.
        if (view.mediaPlayer.isScrubbing) {
            view.mediaPlayer.updateScrubbing(Duration.ofMillis(position))
            view.updateTimeLabels(position)
        }
    }

    override fun onScrubStop(
        timeBar: TimeBar,
        position: Long,
        canceled: Boolean,
    ) {
        val view = viewRef.get() ?: return
        if (view.mediaPlayer.isScrubbing) {
            // A canceled drag closes the scrub at the player's current time rather than at the
            // drag position. The auto-hide timer is restarted in both cases.
            if (!canceled) {
                view.mediaPlayer.stopScrubbing(Duration.ofMillis(position))
            } else {
                view.mediaPlayer.stopScrubbing(view.mediaPlayer.currentTime)
            }
            view.resetAutoHideControl()
        }
    }

    // OnTouchListener

    @SuppressLint("ClickableViewAccessibility")
    @Suppress("ReturnCount")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val view = viewRef.get() ?: return false
        // Press and release on the rewind and fast-forward buttons bracket a continuous seek:
        // ACTION_DOWN starts it and ACTION_UP or ACTION_CANCEL ends it. Other actions change
        // nothing.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            if (v == view.rewindButton) {
                view.beginSeekBack()
            } else if (v == view.fastForwardButton) {
                view.beginSeekForward()
            }
        } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
            if (v == view.rewindButton) {
                view.endSeekBack()
            } else if (v == view.fastForwardButton) {
                view.endSeekForward()
            }
        }

        // NOTE:
        // not consume event so touches can be detected by parent view.
        return false
    }

    // MediaPlayerControlUiState.Listener

    override fun onPlayPauseEnabled(
        enabled: Boolean,
        showPlayButton: Boolean,
    ) {
        val view = viewRef.get() ?: return
        // Enable-state and progress callbacks are dropped while the view is hidden.
        if (!view.isVisible) {
            return
        }

        // When showPlayButton is true the play icon is shown, otherwise the pause icon. The
        // drawable is loaded with the view context's theme so that themed attributes resolve.
        val imageId = if (showPlayButton) R.drawable.play else R.drawable.pause
        view.playPauseButton.setImageDrawable(ResourcesCompat.getDrawable(view.resources, imageId, view.viewContext.theme))
        view.updateButtonEnabled(view.playPauseButton, enabled)
    }

    override fun onSeekingEnabled(enabled: Boolean) {
        val view = viewRef.get() ?: return
        if (!view.isVisible) {
            return
        }
        // A disabled time bar blocks scrubbing while seeking is not allowed.
        view.timeBar.isEnabled = enabled
    }

    override fun onABRepeatChangeEnabled(enabled: Boolean) {
        val view = viewRef.get() ?: return
        if (!view.isVisible) {
            return
        }
        view.updateButtonEnabled(view.repeatButton, enabled)
    }

    override fun onTrackSettingsEnabled(enabled: Boolean) {
        val view = viewRef.get() ?: return
        if (!view.isVisible) {
            return
        }
        view.updateButtonEnabled(view.settingsButton, enabled)
    }

    override fun onPreviousEnabled(enabled: Boolean) {
        val view = viewRef.get() ?: return
        if (!view.isVisible) {
            return
        }
        view.updateButtonEnabled(view.previousButton, enabled)
    }

    override fun onRewindEnabled(enabled: Boolean) {
        val view = viewRef.get() ?: return
        if (!view.isVisible) {
            return
        }
        view.updateButtonEnabled(view.rewindButton, enabled)
    }

    override fun onFastForwardEnabled(enabled: Boolean) {
        val view = viewRef.get() ?: return
        if (!view.isVisible) {
            return
        }
        view.updateButtonEnabled(view.fastForwardButton, enabled)
    }

    override fun onNextEnabled(enabled: Boolean) {
        val view = viewRef.get() ?: return
        if (!view.isVisible) {
            return
        }
        view.updateButtonEnabled(view.nextButton, enabled)
    }

    override fun onProgressChange(
        currentPositionMs: Long,
        bufferedPositionMs: Long,
    ) {
        val view = viewRef.get() ?: return
        if (!view.isVisible) {
            return
        }
        // No progress is drawn while a scrub is open or while userTouched or
        // suppressProgressUpdate is set, so periodic ticks cannot move the time bar away from
        // where the user put it.
        if (view.mediaPlayer.isScrubbing) {
            return
        }
        if (view.userTouched || view.suppressProgressUpdate) {
            return
        }
        // The labels and both time-bar positions are set from the same tick, so they agree.
        view.updateTimeLabels(currentPositionMs)
        view.timeBar.setPosition(currentPositionMs)
        view.timeBar.setBufferedPosition(bufferedPositionMs)
    }

    override fun onDurationChange(durationMs: Long) {
        val view = viewRef.get() ?: return
        // Unlike the enable and progress callbacks, duration, title, ad groups and repeat range
        // are applied even while the view is hidden, so they are already current when it
        // reappears.
        view.timeBar.setDuration(durationMs)
    }

    override fun onTracksChanged(tracks: Tracks) {
        val view = viewRef.get() ?: return
        // Track changes and video size changes both re-check allowsPictureInPicturePlayback, which
        // decides whether the PiP button is shown.
        view.showPipButton(view.mediaPlayer.allowsPictureInPicturePlayback)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        val view = viewRef.get() ?: return
        view.showPipButton(view.mediaPlayer.allowsPictureInPicturePlayback)
    }

    override fun onUpdateTitle(title: String) {
        val view = viewRef.get() ?: return
        view.titleTextView.text = title
    }

    override fun onAdGroupTimesChange(
        adGroupTimesMs: LongArray,
        playedAdGroups: BooleanArray,
        adGroupCount: Int,
    ) {
        val view = viewRef.get() ?: return
        view.timeBar.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupCount)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        val view = viewRef.get() ?: return
        view.updatePlaybackRate(playbackParameters.speed)
        // After a speed change, the labels are redrawn from the player's current time, converted
        // from Duration to milliseconds.
        view.updateTimeLabels(view.mediaPlayer.currentTime.toMillis())
    }

    override fun onRepeatRangeChange(repeatRange: MediaPlayer.RepeatRange?) {
        val view = viewRef.get() ?: return
        view.updateRepeatRange(repeatRange)
    }
}
