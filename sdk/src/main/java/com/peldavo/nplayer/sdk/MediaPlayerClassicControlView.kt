/*
 * The default control view: a top bar (close, title, picture-in-picture, menu, settings, lock,
 * resize mode, orientation lock), the transport row (previous, rewind, play/pause, fast forward,
 * next) and a bottom bar (time labels, time bar, A-B repeat and playback speed). One
 * MediaPlayerClassicControlListener takes the clicks, presses, long presses and scrubs and
 * redraws the view from player and UI-state updates. The player is bound in onCreate and released
 * in onDestroy.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.ui.AspectRatioFrameLayout
import com.peldavo.nplayer.sdk.dialog.MenuDialog
import com.peldavo.nplayer.sdk.extensions.activity
import com.peldavo.nplayer.sdk.extensions.setOnLongPressListener
import java.time.Duration
import java.util.Formatter
import java.util.Locale

@OptIn(UnstableApi::class)
class MediaPlayerClassicControlView(context: Context) : MediaPlayerControlView(context) {

    private val uiState = MediaPlayerControlUiState(context)
    private val listener = MediaPlayerClassicControlListener(this)

    internal val closeButton: View
    internal val titleTextView: TextView
    internal val pipButton: View
    internal val menuButton: View
    internal val settingsButton: View
    internal val lockButton: View
    internal val resizeModeButton: View
    internal val orientationLockButton: View
    internal val previousButton: View
    internal val rewindButton: View
    internal val playPauseButton: ImageView
    internal val fastForwardButton: View
    internal val nextButton: View
    internal val positionTextView: TextView
    internal val timeBar: TimeBar
    internal val durationTextView: TextView
    internal val repeatButton: View
    internal val repeatStartButton: View
    internal val repeatEndButton: View
    internal val speedDownButton: View
    internal val speedResetButton: TextView
    internal val speedUpButton: View

    /**
     * Set while a finger is on the time bar, so progress ticks do not move it away from the finger.
     */
    internal var userTouched = false

    /**
     * Set between the begin and end of a seek gesture on the player view, which moves the time bar
     * itself.
     */
    internal var suppressProgressUpdate = false

    private val timeBuilder = StringBuilder()
    private val timeFormatter = Formatter(timeBuilder, Locale.getDefault())

    internal val viewContext: Context
        get() = context

    /**
     * False while the controller hiding this view is hidden; updates are then dropped and redone
     * when it shows again.
     */
    internal val isVisible: Boolean
        get() = isShown

    init {
        LayoutInflater.from(context).inflate(R.layout.media_player_classic_control_view, this, true)

        closeButton = requireNotNull(findViewById(R.id.classic_close))
        titleTextView = requireNotNull(findViewById(R.id.classic_title))
        pipButton = requireNotNull(findViewById(R.id.classic_pip))
        menuButton = requireNotNull(findViewById(R.id.classic_menu))
        settingsButton = requireNotNull(findViewById(R.id.classic_settings))
        lockButton = requireNotNull(findViewById(R.id.classic_lock))
        resizeModeButton = requireNotNull(findViewById(R.id.classic_resize_mode))
        orientationLockButton = requireNotNull(findViewById(R.id.classic_orientation_lock))
        previousButton = requireNotNull(findViewById(R.id.classic_previous))
        rewindButton = requireNotNull(findViewById(R.id.classic_rewind))
        playPauseButton = requireNotNull(findViewById(R.id.classic_play_pause))
        fastForwardButton = requireNotNull(findViewById(R.id.classic_fast_forward))
        nextButton = requireNotNull(findViewById(R.id.classic_next))
        positionTextView = requireNotNull(findViewById(R.id.classic_position))
        timeBar = requireNotNull(findViewById(R.id.controls_progress))
        durationTextView = requireNotNull(findViewById(R.id.classic_duration))
        repeatButton = requireNotNull(findViewById(R.id.classic_repeat))
        repeatStartButton = requireNotNull(findViewById(R.id.classic_repeat_start))
        repeatEndButton = requireNotNull(findViewById(R.id.classic_repeat_end))
        speedDownButton = requireNotNull(findViewById(R.id.classic_speed_down))
        speedResetButton = requireNotNull(findViewById(R.id.classic_speed_reset))
        speedUpButton = requireNotNull(findViewById(R.id.classic_speed_up))

        listOf(closeButton, pipButton, menuButton, settingsButton, lockButton, resizeModeButton,
            orientationLockButton, previousButton, rewindButton, playPauseButton, fastForwardButton,
            nextButton, repeatButton, repeatStartButton, repeatEndButton, speedDownButton,
            speedResetButton, speedUpButton).forEach { it.setOnClickListener(listener) }
        // Press and release on these two bracket a continuous seek.
        rewindButton.setOnTouchListener(listener)
        fastForwardButton.setOnTouchListener(listener)
        // Holding a speed button keeps stepping the speed.
        speedDownButton.setOnLongPressListener(listener)
        speedUpButton.setOnLongPressListener(listener)

        timeBar.addListener(listener)
        timeBar.addListener(object : androidx.media3.ui.TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: androidx.media3.ui.TimeBar, position: Long) {
                userTouched = true
            }

            override fun onScrubMove(timeBar: androidx.media3.ui.TimeBar, position: Long) {}

            override fun onScrubStop(timeBar: androidx.media3.ui.TimeBar, position: Long, canceled: Boolean) {
                userTouched = false
            }
        })
        uiState.addListener(listener)
    }

    /**
     * mediaPlayer is set by MediaPlayerView.setControlView before this runs.
     */
    override fun onCreate() {
        mediaPlayer.addListener(listener)
        uiState.player = mediaPlayer
        showPipButton(mediaPlayer.allowsPictureInPicturePlayback)
        updatePlaybackRate(mediaPlayer.playbackParameters.speed)
        updateRepeatRange(mediaPlayer.repeatRange)
    }

    override fun onDestroy() {
        mediaPlayer.removeListener(listener)
        uiState.player = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        uiState.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        uiState.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // Updates were dropped while hidden, so the whole state is pushed again.
        if (isVisible && isAttachedToWindow) {
            uiState.onAttachedToWindow()
        }
    }

    // Seek gestures on the player view move the time bar and labels.

    override fun onBeginSeekGesture() {
        suppressProgressUpdate = true
    }

    override fun onContinueSeekGesture(position: Duration) {
        timeBar.setPosition(position.toMillis())
        updateTimeLabels(position.toMillis())
    }

    override fun onEndSeekGesture() {
        suppressProgressUpdate = false
    }

    internal fun updateButtonEnabled(button: View, enabled: Boolean) {
        button.isEnabled = enabled
        button.alpha = if (enabled) 1f else 0.33f
    }

    internal fun updateTimeLabels(positionMs: Long) {
        positionTextView.text = Util.getStringForTime(timeBuilder, timeFormatter, positionMs)
        durationTextView.text = Util.getStringForTime(timeBuilder, timeFormatter, mediaPlayer.duration.toMillis())
    }

    internal fun updatePlaybackRate(playbackRate: Float) {
        speedResetButton.text = String.format(Locale.getDefault(), "%.1fx", playbackRate)
    }

    internal fun showPipButton(show: Boolean) {
        pipButton.visibility = if (show) VISIBLE else GONE
    }

    internal fun updateRepeatRange(repeatRange: MediaPlayer.RepeatRange?) {
        timeBar.repeatRange = repeatRange
        repeatButton.isSelected = repeatRange != null
        // A and B move the ends of a range, so they show only while one is set.
        val visibility = if (repeatRange != null) VISIBLE else GONE
        repeatStartButton.visibility = visibility
        repeatEndButton.visibility = visibility
    }

    /**
     * A new range spans the whole item; a set range is cleared.
     */
    internal fun toggleRepeat() {
        mediaPlayer.repeatRange = if (mediaPlayer.repeatRange == null) {
            MediaPlayer.RepeatRange(Duration.ZERO, mediaPlayer.duration)
        } else {
            null
        }
    }

    /**
     * The start moves to the current time, or back to the beginning when it was already moved.
     */
    internal fun toggleRepeatStartPosition() {
        val repeatRange = mediaPlayer.repeatRange ?: return
        mediaPlayer.repeatRange = repeatRange.withStart(
            if (repeatRange.start > Duration.ZERO) Duration.ZERO else mediaPlayer.currentTime)
    }

    /**
     * The end moves to the current time, or back to the end of the item when it was already moved.
     */
    internal fun toggleRepeatEndPosition() {
        val repeatRange = mediaPlayer.repeatRange ?: return
        mediaPlayer.repeatRange = repeatRange.withEnd(
            if (repeatRange.end < mediaPlayer.duration) mediaPlayer.duration else mediaPlayer.currentTime)
    }

    /**
     * Fit, fill and zoom in turn; any other mode goes back to fit.
     */
    internal fun changeResizeModeToNext() {
        resizeMode = when (resizeMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    /**
     * Keeps the screen in its current orientation, or lets the sensor turn it again.
     */
    internal fun toggleOrientationLock() {
        val activity = context.activity() ?: return
        val locked = activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED
        activity.requestedOrientation = if (locked) {
            ActivityInfo.SCREEN_ORIENTATION_LOCKED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        orientationLockButton.isSelected = locked
    }

    internal fun enterPictureInPicture() {
        val activity = context.activity() ?: return
        mediaPlayer.enterPictureInPicture(activity, this)
    }

    /**
     * Opens the menu under the given view: bookmarks, playlist and, where allowed,
     * picture-in-picture.
     */
    internal fun showMenu(anchor: View) {
        val menuDialog = MenuDialog(context)
        menuDialog.addItem(resources.getString(R.string.bookmark), {}, BookmarkMenuAction(this, menuDialog))
        menuDialog.addItem(resources.getString(R.string.playlist), {}, PlaylistMenuAction(this, menuDialog))
        if (mediaPlayer.allowsPictureInPicturePlayback) {
            menuDialog.addItem(resources.getString(R.string.picture_in_picture), {}, PipMenuAction(this, menuDialog))
        }
        menuDialog.show(anchor)
    }
}
