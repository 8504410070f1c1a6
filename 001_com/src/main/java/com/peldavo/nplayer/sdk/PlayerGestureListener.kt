package com.peldavo.nplayer.sdk

import android.content.Context
import android.graphics.PointF
import android.media.AudioManager
import android.view.MotionEvent

import androidx.fragment.app.FragmentActivity
import androidx.media3.common.PlaybackParameters
import androidx.media3.ui.PlayerView

import com.peldavo.nplayer.sdk.GestureControls.ControlAction
import com.peldavo.nplayer.sdk.settings.SettingsDialogFragment

import java.lang.ref.WeakReference
import java.time.Duration

import kotlin.math.min

/**
 * Listen for player gestures
 */
internal class PlayerGestureListener(view: MediaPlayerView) :
    MediaPlayer.Listener,
    MediaPlayerGestureDetector.Listener,
    MediaPlayerControlDelegate
{
    val viewRef : WeakReference<MediaPlayerView> = WeakReference(view)

    // Only one gesture is active at a time, and Undefined means none. Every begin handler refuses
    // while another gesture is set, and the end handlers put it back to Undefined.
    private var gestureType : ControlAction = ControlAction.Undefined
    private var scrubStartPositionMs : Long = 0L
    private var startDeviceVolume : Float = 1.0f
    private var startScreenBrightness : Float = 1.0f
    private var startVideoZoom : Float = 1.0f
    // This and startSubtitleTextSize are assigned only in the begin handler that selects VideoPan
    // or SubtitleScale. onPan and onPinch read them only in those branches, so they are always set
    // before use.
    private lateinit var startVideoPan : PointF
    private lateinit var startSubtitleTextSize : SubtitleTextSize
    // Null means no long press boost is pending. onLongPressEnd restores the speed only when a
    // value was saved, then clears it.
    private var savedPlaybackRate : Float? = null

    /**
     * Called when the current playback parameters change.
     *
     * @param playbackParameters The playback parameters.
     */
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        // Forward to info view (if present)
        viewRef.get()?.infoView?.onRateChange(playbackParameters.speed)
    }

    /**
     * Callback when the device volume level changes
     * @param volumeIndex current device volume index
     */
    override fun onDeviceVolumeChanged(volumeIndex: Int, fromUser: Boolean) {
        val view = viewRef.get() ?: return

        // Get max media stream volume
        val context = view.context
        if (context != null) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

            if (audioManager != null) {
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // The volume index is normalised to the 0..1 range used by the info view, for
                // example index 7 of a maximum of 15 is about 0.47.
                val device_volume = volumeIndex.toFloat() / maxVolume.toFloat()

                // Forward to info view (if present)
                view.infoView?.onVolumeChange(device_volume)
            }
        }
    }

    /**
     * Callback when the device screen brightness level changes
     * @param brightness current screen brightness
     */
    override fun onScreenBrightnessChange(brightness: Float) {
        val view = viewRef.get() ?: return

        // Forward to info view (if present)
        view.infoView?.onBrightnessChange(brightness)
    }

    /**
     * Callback when the user begins a scrub sequence
     * @param position the starting scrub position
     */
    override fun onScrubStart(position: Duration) {
        val view = viewRef.get() ?: return

        // Stop the buffering spinner
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)

        // Begin the seek gesture in the controls and the info overlay
        view.controlView?.onBeginSeekGesture()
        view.infoView?.onBeginSeekGesture()

        // Interrupt the auto hide behaviour
        view.unsetAutoHideControl()
    }

    /**
     * Callback when the seek bar is currently being dragged
     * @param position the scrub position relative to duration
     */
    override fun onScrubMove(position: Duration) {
        val view = viewRef.get() ?: return

        // Continue the seek gesture in the controls
        view.controlView?.onContinueSeekGesture(position)

        // Continue the seek gesture in the info overlay
        view.infoView?.onContinueSeekGesture(position)
    }

    /**
     * Callback when the seek bar has been released
     * @param position the final scrub position relative to duration
     */
    override fun onScrubStop(position: Duration) {
        val view = viewRef.get() ?: return

        // Always show buffering again
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)

        // End the seek gesture in the controls and the info overlay
        view.controlView?.onEndSeekGesture()
        view.infoView?.onEndSeekGesture()

        // Allow auto-hide behaviour to continue
        view.setAutoHideControl()
    }

    /**
     * Begin seeking back
     */
    override fun doBeginSeekBack() {
        val view = viewRef.get() ?: return
        val player = view.player ?: return

        player.beginSeekTo(MediaPlayer.SeekDirection.Back)
    }

    /**
     * Begin seeking forward
     */
    override fun doBeginSeekForward() {
        val view = viewRef.get() ?: return
        val player = view.player ?: return

        player.beginSeekTo(MediaPlayer.SeekDirection.Forward)
    }

    override fun doEndSeekBack() {
        val view = viewRef.get() ?: return
        val player = view.player ?: return

        player.endSeekTo(MediaPlayer.SeekDirection.Back)
    }

    override fun doEndSeekForward() {
        val view = viewRef.get() ?: return
        val player = view.player ?: return

        player.endSeekTo(MediaPlayer.SeekDirection.Forward)
    }

    /**
     * Reset the auto hide behaviour of the control view
     */
    override fun doResetAutoHideControl() {
        val view = viewRef.get() ?: return

        view.setAutoHideControl()
    }

    /**
     * Remove auto hide behaviour during user interactions
     */
    override fun doRemoveAutoHideControl() {
        val view = viewRef.get() ?: return

        view.unsetAutoHideControl()
    }

    /**
     * Locks the player from further user interactions (except unlock)
     */
    override fun doLockScreen() {
        val view = viewRef.get() ?: return

        // Replace the existing control view with the lock screen control view
        val ctx = view.getContext()
        // The lock screen view replaces the control view. doUnlockScreen builds a fresh standard
        // control view rather than restoring the previous one.
        val lock = MediaPlayerLockScreenView(ctx)
        view.setControlView(lock)
    }

    /**
     * Unlocks the player, allowing for further user interactions
     */
    override fun doUnlockScreen() {
        val view = viewRef.get() ?: return

        // Replace the lock control view with the standard control view
        val ctx = view.getContext()
        val control = MediaPlayerView.defaultControlViewClass.getConstructor(Context::class.java).newInstance(ctx)
        view.setControlView(control)
    }

    /**
     * Sets the current video resize mode
     * @param resizeMode the new video resize mode
     */
    override fun doSetResizeMode(resizeMode: Int) {
        val view = viewRef.get() ?: return

        // Set new view resize mode
        view.resizeMode = resizeMode

        // Reset any pinch zoom scaling (if needed)
        if (view.videoZoom == 1.0f) return
        view.zoomVideo(1.0f)
    }

    /**
     * Opens the settings fragment dialog
     */
    override fun doOpenSettings() {
        val view = viewRef.get() ?: return

        // Show settings
        val fragmentActivity = view.getContext() as FragmentActivity
        val fragmentManager = fragmentActivity.supportFragmentManager
        val fragment = SettingsDialogFragment(view)
        fragment.show(fragmentManager)
    }

    /**
     * Called when the user has performed a single tap
     * @param e MotionEvent of the tap
     * @return true to consume subsequent gestures
     */
    override fun onSingleTap(e: MotionEvent) : Boolean {
        // true is returned even when the view is gone, so the tap is still consumed.
        val view = viewRef.get() ?: return true
        if (!view.isControllerFullyVisible())
            view.showController()
        else
            view.hideController()
        return true
    }

    /**
     * Called when the user has performed two sequential taps within the specified time period (double-tap timeout)
     * @param e MotionEvent of the double tap
     * @return true to consume subsequent gestures
     */
    override fun onDoubleTap(e: MotionEvent) : Boolean {
        val view = viewRef.get() ?: return true
        val player = view.player ?: return false

        // Quit if the view is locked
        if (view.isScreenLocked())
            return false

        // Seek back on the left half of the view, forward on the right half
        val direction = if (e.x < (view.width / 2)) {
                MediaPlayer.SeekDirection.Back
            }
            else {
                MediaPlayer.SeekDirection.Forward
            }

        // Seek
        player.seekTo(direction)

        // Consume further gestures
        return true
    }

    /**
     * Called when the user has performed a long press gesture
     * @param e MotionEvent of the long press
     */
    override fun onLongPress(e: MotionEvent) {
        val view = viewRef.get() ?: return
        val player = view.player ?: return

        // Quit if the view is locked
        if (view.isScreenLocked())
            return

        // Store current playback speed
        savedPlaybackRate = player.playbackRate

        // Increase playback speed by 1.0 (at most 4.0)
        player.playbackRate = min(player.playbackRate + 1.0f, 4.0f)
    }

    /**
     * Called when the user has released a long press gesture
     * @param e MotionEvent of the long press
     */
    override fun onLongPressEnd(e: MotionEvent) {
        val view = viewRef.get() ?: return
        val player = view.player ?: return

        // Quit if the view is locked
        if (view.isScreenLocked())
            return

        // Restore previous playback speed
        player.playbackRate = savedPlaybackRate ?: return
        savedPlaybackRate = null
    }

    /**
     * Called when the user begins a swipe gesture
     * @param e1 The initial down MotionEvent
     * @param e2 The current move MotionEvent
     * @param dir The continuous 2D swipe direction
     * @param d The difference in position (continuous direction)
     * @return true to consume subsequent gesture events
     */
    override fun onSwipeBegin(e1: MotionEvent, e2: MotionEvent, dir: MediaPlayerGestureDetector.SwipeDirection, d: Float) : Boolean {
        val view = viewRef.get() ?: return false // Event not consumed
        val player = view.player ?: return false

        // Quit if the view is locked
        if (view.isScreenLocked())
            return false

        // Quit if another gesture is already active
        if (gestureType != ControlAction.Undefined)
            return false

        // Valid pointer check
        if (e2.pointerCount != 1)
            // Only single-finger swipes are handled, and multi-finger input is left to the pan and
            // pinch handlers.
            return false

        // Determine gesture type
        gestureType = when (dir) {
            // Seek
            MediaPlayerGestureDetector.SwipeDirection.Horizontal -> {
                ControlAction.Scrub
            }
            // Subtitle position, volume or brightness
            MediaPlayerGestureDetector.SwipeDirection.Vertical -> {
                // Check if the user is interacting with the subtitle text control
                val pt = PointF(e2.x, e2.y)
                // The subtitle bounds are tested first, so a vertical swipe over the subtitle text
                // moves it whichever half it starts in.
                if (view.containsPointInSubtitleTextBounds(pt)) {
                    ControlAction.SubtitlePosition
                }
                else {
                    // Determine if the user wishes to change brightness or volume
                    val x1 = e2.x
                    // A vertical swipe on the left half changes brightness and one on the right
                    // half changes volume. width / 2 is integer division.
                    if (x1 < (view.width / 2)) {
                        ControlAction.ScreenBrightness
                    } else {
                        ControlAction.AudioVolume
                    }
                }
            }
        }

        // Handle gesture init based on type
        when (gestureType)
        {
            ControlAction.Scrub -> {
                // Verify stream is seekable
                if (!player.isSeekable) {
                    gestureType = ControlAction.Undefined
                    return false
                }

                // Note start seek position
                scrubStartPositionMs = player.currentPosition

                // Start scrub gesture
                val offset = calculateSeekOffset(player, d, view.width)
                val position = Duration.ofMillis(scrubStartPositionMs + offset)
                player.startScrubbing(position)
            }
            // Both volume and brightness cache their starting value so onSwipe can apply an
            // absolute delta from the gesture start.
            ControlAction.AudioVolume -> {
                // Cache the current player volume (range of 0.0f to 1.0f)
                startDeviceVolume = player.deviceVolume
            }
            ControlAction.ScreenBrightness -> {
                // Cache the current window brightness (range of 0.0f to 1.0f)
                startScreenBrightness = player.getScreenBrightness()
            }
            // Playback is suspended while subtitles are dragged and resumed in onSwipeEnd.
            ControlAction.SubtitlePosition -> {
                player.suspendPlayback()
            }
            else -> {}
        }

        // Intercept gesture events if handled
        return gestureType != ControlAction.Undefined
    }

    /**
     * Called when the user continues an active swipe gesture
     * @param e1 The initial down MotionEvent
     * @param e2 The current move MotionEvent
     * @param dir The continuous 2D swipe direction
     * @param d The difference in position (continuous direction)
     */
    override fun onSwipe(e1: MotionEvent, e2: MotionEvent, dir: MediaPlayerGestureDetector.SwipeDirection, d: Float) {
        val view = viewRef.get() ?: return
        val player = view.player ?: return

        // Handle gesture based on set type
        when (gestureType)
        {
            ControlAction.Scrub -> {
                // Validate player status
                if (!player.isSeekable)
                    return

                // Continue scrubbing
                val offset = calculateSeekOffset(player, d, view.width)
                val position = Duration.ofMillis(scrubStartPositionMs + offset)
                player.updateScrubbing(position)
            }
            // A move is measured from the level cached at swipe start, not added up step by step.
            // The sign of d is flipped, so on a 1080 px tall view a d of -540 adds 0.5. A
            // full-height swipe spans the whole 0..1 range. The result is clamped, and a zero
            // height leaves the level unchanged.
            ControlAction.AudioVolume -> {
                // Calculate relative (swipe) change for player volume (range of 0.0f to 1.0f)
                val relativeHeight = if (view.height > 0) -d / view.height else 0.0f

                // Update player volume (range of 0.0f to 1.0f)
                player.deviceVolume = (startDeviceVolume + relativeHeight).coerceIn(0.0f, 1.0f)
            }
            // This uses the same mapping as volume: -d / height is added to the cached start
            // brightness and clamped to 0..1.
            ControlAction.ScreenBrightness -> {
                // Calculate relative (swipe) change for screen brightness (range of 0.0f to 1.0f)
                val relativeHeight = if (view.height > 0) -d / view.height else 0.0f

                // Update window brightness (range of 0.0f to 1.0f)
                player.setScreenBrightness((startScreenBrightness + relativeHeight).coerceIn(0.0f, 1.0f))
            }
            ControlAction.SubtitlePosition -> {
                view.subtitleTextPixelPosition = e2.y
            }
            else -> {}
        }
    }

    /**
     * Called when the user ends a swipe gesture
     * @param e1 The initial down MotionEvent
     * @param e2 The current move MotionEvent
     * @param dir The continuous 2D swipe direction
     * @param d The difference in position (continuous direction)
     */
    override fun onSwipeEnd(e1: MotionEvent, e2: MotionEvent, dir: MediaPlayerGestureDetector.SwipeDirection, d: Float) {
        val view = viewRef.get() ?: return
        val player = view.player ?: return

        // Handle gesture based on set type
        when (gestureType)
        {
            ControlAction.Scrub -> {
                // Verify stream is seekable
                if (!player.isSeekable) {
                    gestureType = ControlAction.Undefined
                    return
                }

                // Stop scrub gesture
                val offset = calculateSeekOffset(player, d, view.width)
                val position = Duration.ofMillis(scrubStartPositionMs + offset)
                player.stopScrubbing(position)
            }
            ControlAction.SubtitlePosition -> {
                player.resumePlayback()
            }
            else -> {}
        }

        // Complete gestures handle by this component
        gestureType = ControlAction.Undefined
    }

    /**
     * Called when the user begins a two-finger pan gesture
     * @param p1 The first user touch MotionEvent
     * @param p2 The second user touch MotionEvent
     * @param dx The continuous x-axis position
     * @param dy The continuous y-axis position
     * @return true to consume subsequent gesture events
     */
    override fun onPanBegin(p1: MotionEvent, p2: MotionEvent, dx: Float, dy: Float) : Boolean {
        val view = viewRef.get() ?: return false // Event not consumed
        if (view.player == null) return false // Player required

        // Quit if the view is locked
        if (view.isScreenLocked())
            return false

        // Quit if another gesture is already active
        if (gestureType != ControlAction.Undefined)
            return false

        // Valid pointer check
        if (p2.pointerCount == 2) {
            // Valid zoom level check
            if (view.videoZoom <= 1.0f) return false // Only pan when zoomed

            // Start panning!
            gestureType = ControlAction.VideoPan
            startVideoPan = view.videoPan
        }

        // Intercept gesture events if handled
        return gestureType != ControlAction.Undefined
    }

    /**
     * Called when the user continues an active two-finger pan gesture
     * @param p1 The first user touch MotionEvent
     * @param p2 The second user touch MotionEvent
     * @param dx The continuous x-axis position
     * @param dy The continuous y-axis position
     */
    override fun onPan(p1: MotionEvent, p2: MotionEvent, dx: Float, dy: Float) {
        val view = viewRef.get() ?: return

        // Handle gesture based on set type
        when (gestureType)
        {
            ControlAction.VideoPan -> {
                // The offset is the position difference between p2 and p1, added to the pan cached
                // at pan start. Example: with a start pan of (10, 0) and x values of 100 and 160,
                // the new x is 70.
                val fx = p2.x - p1.x
                val fy = p2.y - p1.y

                // Update video pan offset
                view.videoPan = PointF(startVideoPan.x + fx, startVideoPan.y + fy)
            }
            else -> {}
        }
    }

    /**
     * Called when the user ends a two-finger pan gesture
     * @param p1 The first user touch MotionEvent
     * @param p2 The second user touch MotionEvent
     */
    override fun onPanEnd(p1: MotionEvent, p2: MotionEvent) {
        // Any active gesture type is cleared here, not only VideoPan.
        viewRef.get() ?: return

        // There were one or more gestures, stop handling future gesture events
        gestureType = ControlAction.Undefined
    }

    /**
     * Called when the user begin to pinch zoom the player
     * @param scaledFocusPoint the scaled focus point between the two initial placed fingers
     */
    override fun onPinchBegin(scaledFocusPoint: PointF) : Boolean {
        val view = viewRef.get() ?: return false // Event not consumed
        val player = view.player ?: return false // Player required

        // Quit if the view is locked
        if (view.isScreenLocked())
            return false

        // Quit if another gesture is already active
        if (gestureType != ControlAction.Undefined)
            return false

        // Check if the user is trying to interact with subtitles
        if (view.containsPointInSubtitleTextBounds(scaledFocusPoint)) {
            // Pause playback
            player.suspendPlayback()

            // Start subtitle text size gesture
            gestureType = ControlAction.SubtitleScale
            startSubtitleTextSize = view.subtitleTextSize
        }
        else {
            // Pinch for zoom control
            gestureType = ControlAction.VideoScale
            startVideoZoom = view.videoZoom
        }

        // Intercept gestures
        return true
    }

    /**
     * Called to notify the pinch gestures current scale factor and updated focus point
     * @param scale the current scale factor, relative to initial
     * @param scaledFocusX the scaled X component of the new focus point between the two fingers
     * @param scaledFocusY the scaled Y component of the new focus point between the two fingers
     */
    override fun onPinch(scale: Float, scaledFocusX: Float, scaledFocusY: Float) {
        val view = viewRef.get() ?: return

        // Handle gesture based on set type
        when (gestureType)
        {
            ControlAction.VideoScale -> {
                // The scale is relative to the pinch start, so a start zoom of 2.0 and a scale of
                // 1.5 give 3.0.
                view.zoomVideo(startVideoZoom * scale, scaledFocusX, scaledFocusY)
            }
            ControlAction.SubtitleScale -> {
                // Update subtitle text size
                val subtitleTextSize = startSubtitleTextSize.times(scale)
                view.subtitleTextSize = subtitleTextSize
            }
            else -> {}
        }
    }

    /**
     * Called when the user has stopped the pinch zoom gesture
     */
    override fun onPinchEnd() {
        val view = viewRef.get() ?: return
        val player = view.player ?: return // Player required

        // Handle gesture based on set type
        when (gestureType)
        {
            ControlAction.SubtitleScale -> {
                player.resumePlayback()
            }
            else -> {}
        }

        gestureType = ControlAction.Undefined
    }

    // Gesture utilities

    private fun calculateSeekOffset(player: MediaPlayer, d: Float, viewWidth: Int) : Long {
        // A zero width would make the seek factor divide by zero, so the scrub stays at its start
        // position. Example: the width is 1000 px, d is 250 and the duration is 600000 ms. The
        // window is min(180000, 600000) = 180000, and the offset is 0.25 * 180000 = 45000 ms. A
        // full-width swipe therefore spans at most three minutes, or the whole duration for
        // shorter media. The result is clamped so that start + offset stays within 0..duration.
        // With a start of 10000 and d = -500, the raw offset is -90000 and -10000 is returned.
        if (viewWidth == 0) return 0

        // Calculate relative (swipe) distance change for stream position
        val durationWindow = min(180000L, player.duration.toMillis())

        // Determine relative position from swipe offset and update it based on seek offset
        val seekFactor = d / viewWidth
        val seekOffset : Long = (seekFactor * durationWindow).toLong()

        // Adjust start position by offset (demarcated to player duration range) and return new relative position offset
        return (scrubStartPositionMs + seekOffset).coerceIn(0, player.duration.toMillis()) - scrubStartPositionMs
    }
}
