/*
 * Turns a Media3 PlayerView into a player surface with its own control and info views, movable
 * subtitles, a watermark, zoom and pan, and key-driven seeking. The init block rearranges the
 * stock layout: the stock controller becomes an empty host for a control view, and the stock
 * subtitle container, which holds a custom renderer, sits in either a whole-screen frame or a
 * frame inside the zoomable content frame. One ComponentListener, holding the view weakly,
 * receives player events, gestures from MediaPlayerGestureDetector and calls from the control
 * view, and routes them back into the view's private methods. Seeking gathers a target in
 * seekPosition while the info and control views preview it, and calls seekTo only when the gesture
 * ends. setPlayer must run before the control and info views exist, because it creates a fresh
 * pair on every call.
 */
package com.peldavo.nplayer.sdk

import android.app.PictureInPictureParams
import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.media.AudioManager
import android.os.Build
import android.util.Rational
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import com.peldavo.nplayer.sdk.extensions.activity
import com.peldavo.nplayer.sdk.extensions.allowsPictureInPicturePlayback
import com.peldavo.nplayer.sdk.extensions.convertPointFromView
import com.peldavo.nplayer.sdk.extensions.enterPictureInPicture
import com.peldavo.nplayer.sdk.extensions.isCaptureAllowed
import com.peldavo.nplayer.sdk.extensions.isSeekable
import com.peldavo.nplayer.sdk.extensions.removeFromParent
import com.peldavo.nplayer.sdk.extensions.scheduleTimer
import com.peldavo.nplayer.sdk.extensions.setDeviceVolume
import com.peldavo.nplayer.sdk.extensions.stopTimer
import com.peldavo.nplayer.sdk.settings.SettingsArgs
import com.peldavo.nplayer.sdk.settings.SettingsDialogFragment
import java.lang.ref.WeakReference
import java.time.Duration
import kotlin.math.max

@OptIn(UnstableApi::class)
class MediaPlayerView(context: Context) : PlayerView(context) {
    /**
     * The stock controller's own children are hidden, but the controller stays as the container
     * that setControlView fills, so showController and hideController still show and hide the
     * custom control view.
     */
    private val playerControlView: PlayerControlView = findViewById<PlayerControlView>(androidx.media3.ui.R.id.exo_controller).apply {
        children.forEach { it.visibility = View.INVISIBLE }
    }
    private val contentFrame: FrameLayout = findViewById(androidx.media3.ui.R.id.exo_content_frame)
    /**
     * Sits above contentFrame across the whole player, so subtitles placed here ignore video zoom
     * and pan.
     */
    private val screenSubtitleFrame: FrameLayout = FrameLayout(context).apply { layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) }
    /**
     * Lives inside contentFrame, so subtitles placed here scale and move with the video.
     */
    private val videoSubtitleFrame: FrameLayout = FrameLayout(context).apply { layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) }
    /**
     * Custom renderer fed by ComponentListener.onCues; it is added inside the stock subtitle
     * container, whose original children are hidden.
     */
    private val subtitleView: SubtitleView = SubtitleView(context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    private val watermarkView: WatermarkView = WatermarkView(context).apply { layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) }
    /**
     * One object serves as player listener, gesture listener and control delegate for this view.
     */
    private val componentListener: ComponentListener = ComponentListener(this)
    private val gestureDetector: MediaPlayerGestureDetector = MediaPlayerGestureDetector(context, this, componentListener)

    companion object {
        var appearance: MediaPlayerViewAppearance = MediaPlayerViewAppearance.shared
        // Both classes are created by reflection, so each needs a public constructor taking only a
        // Context; getConstructor throws NoSuchMethodException otherwise.
        internal var defaultControlViewClass: Class<out MediaPlayerControlView> = MediaPlayerClassicControlView::class.java
        internal var defaultInfoViewClass: Class<out MediaPlayerInfoView> = MediaPlayerClassicInfoView::class.java

        private fun createControlView(context: Context): MediaPlayerControlView {
            return defaultControlViewClass.getConstructor(Context::class.java).newInstance(context)
        }

        private fun createInfoView(context: Context): MediaPlayerInfoView {
            return defaultInfoViewClass.getConstructor(Context::class.java).newInstance(context)
        }
    }

    private var controlView: MediaPlayerControlView? = null
    private var infoView: MediaPlayerInfoView? = null
    private var configuration: MediaPlayerActivityConfiguration = MediaPlayerActivityConfiguration.defaultConfiguration
    /**
     * Lock state is not stored: it is true exactly while the current control view is a
     * MediaPlayerLockScreenView, which lockScreen and unlockScreen swap in and out.
     */
    internal val isScreenLocked: Boolean
        get() = controlView is MediaPlayerLockScreenView
    private var subtitleDisplayPosition: MediaPlayerActivityConfiguration.SubtitleDisplayPosition = MediaPlayerActivityConfiguration.SubtitleDisplayPosition.OnVideo
    private var pictureInPictureTimeBar: MediaPlayerPictureInPictureTimeBarContainer? = null
    /**
     * Only zoomVideo writes this, and it keeps the value within 1 to 8.
     */
    internal var videoZoom: Float = 1.0f
        private set
    internal var videoPan: PointF
        get() { return PointF(contentFrame.translationX, contentFrame.translationY) }
        set(value) {
            // The pan limit is half of the overflow, because scaling about the centre grows the
            // frame equally on both sides. Example: frame 1000 wide, zoom 2, view 1000 wide gives
            // (2000 - 1000) / 2 = 500, so translationX stays within -500 to 500; at zoom 1 there
            // is no overflow and the pan is held at 0.
            val maxPanX: Float = max(0f, ((contentFrame.width * videoZoom) - width) / 2)
            contentFrame.translationX = value.x.coerceIn(-maxPanX, maxPanX)
            val maxPanY: Float = max(0f, ((contentFrame.height * videoZoom) - height) / 2)
            contentFrame.translationY = value.y.coerceIn(-maxPanY, maxPanY)
        }
    internal var subtitleTextSize: MediaPlayerActivityConfiguration.SubtitleTextSize
        get() = subtitleView.textSize
        set(value) {
            subtitleView.textSize = value
        }

    /**
     * Runnable posted 500 ms after a key press; if the key is still down when it runs, the press
     * becomes a repeating hold.
     */
    private var pendingSeekStart: Runnable? = null
    /**
     * Non-null only while a hold is repeating; endSeek uses this to tell a hold from a short
     * press.
     */
    private var seekTimer: Runnable? = null
    /**
     * Runnable that commits a short-press seek 500 ms after key release, unless another press
     * cancels it first.
     */
    private var pendingSeekEnd: Runnable? = null
    private var seeking: Boolean = false
    /**
     * Target being built by the current seek gesture; the player only moves to it when the gesture
     * ends.
     */
    private var seekPosition: Duration = Duration.ZERO
    /**
     * Holds the controller timeout while auto-hide is suspended; null means auto-hide is not
     * suspended.
     */
    private var savedControllerTimeout: Int? = null

    /**
     * The caller's listener is kept here so the override of setControllerVisibilityListener can
     * wrap it.
     */
    private var controllerVisibilityListener: PlayerView.ControllerVisibilityListener? = null

    init {
        setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)

        // The whole stock subtitle container is moved, with the custom renderer inside it, so
        // setSubtitleDisplayPosition can later move it between the two frames as one unit.
        val subtitleView = requireNotNull(getSubtitleView())
        subtitleView.children.forEach { it.visibility = View.INVISIBLE }
        subtitleView.addView(this.subtitleView)
        subtitleView.removeFromParent()
        videoSubtitleFrame.addView(subtitleView)
        // Placed directly above contentFrame in drawing order.
        addView(screenSubtitleFrame, indexOfChild(contentFrame) + 1)
        val exoShutter = findViewById<View>(androidx.media3.ui.R.id.exo_shutter)
        // Each is inserted at the shutter's current index, which pushes the shutter up; the order
        // becomes watermark, video subtitle frame, shutter, with the shutter drawn on top.
        contentFrame.addView(watermarkView, contentFrame.indexOfChild(exoShutter))
        contentFrame.addView(videoSubtitleFrame, contentFrame.indexOfChild(exoShutter))
        // Uses the default configuration until onChangeConfiguration supplies another one.
        setSubtitleDisplayPosition(value = MediaPlayerActivityConfiguration.defaultConfiguration.subtitleDisplayPosition)

        // Every touch goes to the gesture detector, whose callbacks land in ComponentListener.
        setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    /**
     * Only notifies the child views; the player and its listener registration are left as they
     * are.
     */
    internal fun release() {
        controlView?.onDestroy()
        infoView?.onDestroy()
    }

    internal fun onChangeConfiguration(configuration: MediaPlayerActivityConfiguration) {
        this.configuration = configuration
        // Truncated to Int milliseconds; PlayerView treats 0 as no auto-hide.
        controllerShowTimeoutMs = configuration.controllerShowTimeout.toMillis().toInt()
        // The display position is set before the text position, since the pixel case of
        // setSubtitleTextPosition depends on which frame holds the subtitles.
        setSubtitleDisplayPosition(value = configuration.subtitleDisplayPosition)
        setSubtitleTextPosition(position = SubtitleTextPosition.Fraction(configuration.subtitleTextPosition), alignment = SubtitleTextAlignment.Bottom)
        subtitleTextSize = configuration.subtitleTextSize
        controlView?.onChangeConfiguration(configuration = configuration)
    }

    internal fun setBrightness(brightness: Float) {
        // Changes the brightness of the activity window only, not the system setting; with no
        // activity nothing happens and the info view is not told.
        val window = context.activity()?.window ?: return
        val attributes = window.attributes
        attributes.screenBrightness = brightness
        window.attributes = attributes
        infoView?.onBrightnessChange(brightness = brightness)
    }

    internal fun setVolume(volume: Float) {
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        audioManager.setDeviceVolume(volume = volume)
    }

    internal fun zoomVideo(scaleFactor: Float, pivotX: Float, pivotY: Float) {
        // scaleFactor is an absolute zoom level, not a change relative to the current one.
        videoZoom = scaleFactor.coerceIn(minimumValue = 1f, maximumValue = 8f)

        // The inverse of the frame's current matrix finds which unscaled content point lies under
        // the pivot, so that point can stay under the pivot after the new zoom.
        val transform = Matrix()
        contentFrame.matrix.invert(transform)

        // View.getMatrix does not include left and top, so the pivot is first made relative to the
        // frame's origin.
        val pivotPoint = PointF(pivotX - contentFrame.left, pivotY - contentFrame.top)
        val localPivotPoint = floatArrayOf(pivotPoint.x, pivotPoint.y)
        transform.mapPoints(localPivotPoint)

        // Only the scale and the translation of this matrix are used, and they are applied as view
        // properties that scale about the frame centre c, so the translation works out to pivot -
        // c - (local - c) * zoom. Example: width 1000, no prior transform, pivot x 750, zoom 2
        // gives 750 - 500 - 250 * 2 = -250, and the point stays at 750.
        val newTransform = Matrix()
        newTransform.postTranslate(contentFrame.width / 2f, contentFrame.height / 2f)
        newTransform.postScale(videoZoom, videoZoom)
        newTransform.postTranslate(-contentFrame.width / 2f, -contentFrame.height / 2f)
        newTransform.postTranslate(pivotPoint.x - localPivotPoint[0] * videoZoom, pivotPoint.y - localPivotPoint[1] * videoZoom)

        val values = FloatArray(9)
        newTransform.getValues(values)
        contentFrame.scaleX = values[Matrix.MSCALE_X]
        contentFrame.scaleY = values[Matrix.MSCALE_Y]
        // Set through videoPan so the translation is clamped to the zoomed overflow.
        videoPan = PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y])
        infoView?.onVideoZoomChange(videoZoom)
    }

    internal fun zoomVideo(scaleFactor: Float) {
        // Pivots on the frame centre; zooming back to 1 leaves a pan limit of 0, so any pan is
        // reset as well.
        zoomVideo(scaleFactor = scaleFactor, pivotX = contentFrame.left + contentFrame.width / 2f, pivotY = contentFrame.top + contentFrame.height / 2f)
    }

    private fun setSubtitleDisplayPosition(value: MediaPlayerActivityConfiguration.SubtitleDisplayPosition) {
        subtitleDisplayPosition = value
        val superview = when(subtitleDisplayPosition) {
            MediaPlayerActivityConfiguration.SubtitleDisplayPosition.OnScreen -> screenSubtitleFrame
            MediaPlayerActivityConfiguration.SubtitleDisplayPosition.OnVideo -> videoSubtitleFrame
        }
        val subtitleView = requireNotNull(getSubtitleView())
        // A view can have only one parent, so it is detached before being added to the chosen
        // frame.
        subtitleView.removeFromParent()
        superview.addView(subtitleView)
    }

    /**
     * Pixel positions are in this view's coordinates. In OnVideo mode the y value is converted
     * into contentFrame space and divided by its scale, so the text lands at the same on-screen
     * height at any zoom. Fraction positions pass through unchanged and are relative to whichever
     * frame holds the subtitles.
     */
    internal fun setSubtitleTextPosition(position: SubtitleTextPosition, alignment: SubtitleTextAlignment) {
        when(position) {
            is SubtitleTextPosition.Pixel -> {
                var pixelPoint = PointF(0f, position.pixel)
                when (subtitleDisplayPosition) {
                    MediaPlayerActivityConfiguration.SubtitleDisplayPosition.OnScreen -> {}
                    MediaPlayerActivityConfiguration.SubtitleDisplayPosition.OnVideo -> {
                        pixelPoint = contentFrame.convertPointFromView(point = pixelPoint, view = this)
                        pixelPoint = PointF(pixelPoint.x / contentFrame.scaleX, pixelPoint.y / contentFrame.scaleY)
                    }
                }
                subtitleView.setTextPosition(position = SubtitleTextPosition.Pixel(pixel = pixelPoint.y), alignment = alignment)
            }
            is SubtitleTextPosition.Fraction -> {
                subtitleView.setTextPosition(position = position, alignment = alignment)
            }
        }
    }

    /**
     * Visibility is checked on the stock container, but the hit test runs on the custom renderer,
     * using the same coordinate mapping as setSubtitleTextPosition.
     */
    internal fun containsPointInSubtitleTextBounds(point: PointF): Boolean {
        val subtitleView = requireNotNull(getSubtitleView())
        if (subtitleView.visibility == View.VISIBLE) {
            var hitPoint = point
            when (subtitleDisplayPosition) {
                MediaPlayerActivityConfiguration.SubtitleDisplayPosition.OnScreen -> {}
                MediaPlayerActivityConfiguration.SubtitleDisplayPosition.OnVideo -> {
                    hitPoint = contentFrame.convertPointFromView(point = point, view = this)
                    hitPoint = PointF(hitPoint.x / contentFrame.scaleX, hitPoint.y / contentFrame.scaleY)
                }
            }
            if (this.subtitleView.containsPointInTextBounds(point = hitPoint)) {
                return true
            }
        }
        return false
    }

    /**
     * Removing the listener from the incoming player as well stops it being registered twice when
     * the same player is set again.
     */
    override fun setPlayer(player: Player?) {
        this.player?.removeListener(componentListener)
        player?.removeListener(componentListener)
        super.setPlayer(player)
        player?.addListener(componentListener)
        // Cleared after super.setPlayer, which hands the player to the stock controller; only the
        // custom views drive the player.
        playerControlView.player = null
        watermarkView.player = player

        // Every call replaces both views and destroys the old ones, so setting a player also ends
        // any screen lock.
        setControlView(createControlView(context))
        setInfoView(createInfoView(context))
    }

    override fun performClick(): Boolean {
        // Touches are handled by the gesture detector.
        return false
    }

    /**
     * Order matters: the old view is destroyed and detached first, and the new one gets its
     * delegate and player before onCreate, so it can call back as soon as it starts.
     */
    private fun setControlView(controlView: MediaPlayerControlView?) {
        this.controlView?.onDestroy()
        this.controlView?.removeFromParent()
        this.controlView = controlView
        controlView?.delegate = componentListener
        this.controlView?.setPlayer(player)
        playerControlView.addView(this.controlView)
        this.controlView?.onCreate()
    }

    private fun setInfoView(infoView: MediaPlayerInfoView?) {
        this.infoView?.onDestroy()
        this.infoView?.removeFromParent()
        this.infoView = infoView
        this.infoView?.setPlayer(player = player)
        // Inserted just below the controller, so the info view draws beneath the controls.
        addView(this.infoView, indexOfChild(playerControlView))
        this.infoView?.onCreate()
    }

    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        // Only the controller is padded for the system bars; the video and subtitle frames still
        // extend under them.
        insets?.let { playerInsets -> WindowInsetsCompat.toWindowInsetsCompat(playerInsets) }?.let { windowInsetsCompat ->
            val bounds = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
            playerControlView.setPadding(
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom
            )
        }

        return super.onApplyWindowInsets(insets)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Only the first key-down starts a seek; the key's auto-repeat events are consumed
                // without effect, because the hold is driven by the timer set in beginSeek.
                if ((event?.repeatCount ?: 0) == 0) beginSeek(direction = SeekDirection.Back)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if ((event?.repeatCount ?: 0) == 0) beginSeek(direction = SeekDirection.Forward)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                endSeek(direction = SeekDirection.Back)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                endSeek(direction = SeekDirection.Forward)
                return true
            }
            // Space toggles playback but is not consumed here; the event still goes on to the
            // superclass.
            KeyEvent.KEYCODE_SPACE -> {
                player?.let { player ->
                    if (player.isPlaying) {
                        player.pause()
                    } else {
                        player.play()
                    }
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Does nothing unless removeAutoHideControl or beginSeek saved a timeout.
     */
    private fun resetAutoHideControl() {
        savedControllerTimeout?.let {
            controllerShowTimeoutMs = it
            savedControllerTimeout = null
        }
    }

    private fun removeAutoHideControl() {
        // Only a non-zero timeout is saved, so a second call cannot overwrite the saved value with
        // 0.
        if (controllerShowTimeoutMs != 0) {
            savedControllerTimeout = controllerShowTimeoutMs
            controllerShowTimeoutMs = 0
        }
    }

    private fun enterPictureInPicture() {
        val player = player ?: return
        // Both the configuration and the player must allow picture-in-picture.
        if (configuration.allowsPictureInPicturePlayback && player.allowsPictureInPicturePlayback) {
            context.activity()?.let {
                this.player?.enterPictureInPicture(activity = it, playerView = this)
            }
        }
    }

    private fun continuePress(duration: Duration) {
        val player = player ?: return
        // Clamped to the media bounds. Example: at 5 s with a 10 s back increment the target would
        // be -5 s and becomes 0. Only the views are told; the player does not move here.
        seekPosition = (seekPosition.plus(duration)).coerceIn(Duration.ZERO, Duration.ofMillis(player.duration))
        controlView?.onContinueSeekGesture(seekPosition)
        infoView?.onContinueSeekGesture(seekPosition)
    }

    /**
     * Example with a 10 s forward increment: a short press at 30 s moves the target to 40 s on
     * release and posts pendingSeekEnd. A second press within 500 ms finds seeking already true,
     * cancels the commit and adds 10 s more, so one seekTo to 50 s runs 500 ms after the last
     * release.
     */
    private fun beginSeek(direction: SeekDirection) {
        val player = player ?: return
        if (!player.isSeekable) {
            return
        }
        // Only the first press of a gesture takes the player's position and suspends auto-hide;
        // later presses keep adding to seekPosition.
        if (!seeking) {
            this.player?.let { player ->
                seeking = true
                seekPosition = Duration.ofMillis(player.currentPosition)
                controlView?.onBeginSeekGesture()
                infoView?.onBeginSeekGesture()
                if (controllerShowTimeoutMs != 0) {
                    savedControllerTimeout = controllerShowTimeoutMs
                    controllerShowTimeoutMs = 0
                }
            }
        }
        pendingSeekEnd?.let { handler.stopTimer(it) }
        pendingSeekEnd = null
        pendingSeekStart?.let { handler.stopTimer(it) }
        pendingSeekStart = Runnable { scheduleSeekRepeat(direction = direction) }
        // If the key is still down 500 ms later, scheduleSeekRepeat turns the press into a hold.
        postDelayed(pendingSeekStart, 500)
    }

    private fun endSeek(direction: SeekDirection) {
        val player = player ?: return
        if (!player.isSeekable) {
            return
        }
        pendingSeekStart?.let { handler.stopTimer(it) }
        pendingSeekStart = null
        // A running seekTimer means the press had become a hold, so the target is committed at
        // once instead of adding a step.
        if (seekTimer != null) {
            seeking = false
            this.player?.let { player ->
                player.seekTo(seekPosition.toMillis())
                controlView?.onEndSeekGesture()
                infoView?.onEndSeekGesture()
                savedControllerTimeout?.let {
                    controllerShowTimeoutMs = it
                    savedControllerTimeout = null
                }
            }
            seekTimer?.let { handler.stopTimer(it) }
            seekTimer = null
        }
        else {
            // A short press adds exactly one increment and waits 500 ms for more presses before
            // committing.
            val delta = if (direction == SeekDirection.Back) (Duration.ZERO.minus(Duration.ofMillis(player.seekBackIncrement))) else Duration.ofMillis(player.seekForwardIncrement)
            continuePress(duration = delta)
            pendingSeekEnd?.let { handler.stopTimer(it) }
            pendingSeekEnd = Runnable { finishSeekGesture() }
            postDelayed(pendingSeekEnd, 500)
        }
    }

    /**
     * Clearing pendingSeekStart and setting seekTimer is what endSeek later checks to treat the
     * release as the end of a hold.
     */
    private fun scheduleSeekRepeat(direction: SeekDirection) {
        seekTimer?.let { handler.stopTimer(it) }
        // Keeps moving the seek position while the key stays pressed.
        seekTimer = handler.scheduleTimer(Duration.ofMillis(10L)) {
            val player = player ?: return@scheduleTimer
            continuePress(duration = if (direction == SeekDirection.Back) Duration.ZERO.minus(Duration.ofMillis(player.seekBackIncrement)) else Duration.ofMillis(player.seekForwardIncrement))
        }
        pendingSeekStart?.let { handler.stopTimer(it) }
        pendingSeekStart = null
    }

    /**
     * Commits a short-press gesture once no further press has arrived within 500 ms.
     */
    private fun finishSeekGesture() {
        seeking = false
        player?.let { player ->
            player.seekTo(seekPosition.toMillis())
            controlView?.onEndSeekGesture()
            infoView?.onEndSeekGesture()
            savedControllerTimeout?.let {
                controllerShowTimeoutMs = it
                savedControllerTimeout = null
            }
        }
        pendingSeekEnd?.let { handler.stopTimer(it) }
        pendingSeekEnd = null
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Picture-in-picture mode is checked on each layout: the control view is hidden and a time
        // bar container is added once, and both are undone when the mode ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // These early returns leave onLayout entirely, skipping the pan re-clamp below.
            val activity = context.activity() ?: return
            val controlView = controlView ?: return

            if (activity.isInPictureInPictureMode) {
                controlView.visibility = INVISIBLE
                if (pictureInPictureTimeBar == null) {
                    pictureInPictureTimeBar = MediaPlayerPictureInPictureTimeBarContainer(context = context, player = player)
                    addView(pictureInPictureTimeBar)
                }
            } else {
                controlView.visibility = VISIBLE
                pictureInPictureTimeBar?.removeFromParent()
                pictureInPictureTimeBar = null
            }
        }

        // Assigning the pan to itself runs the setter's clamp again with the new sizes, pulling
        // the pan back within bounds after a resize.
        videoPan = videoPan
    }

    override fun setControllerVisibilityListener(listener: PlayerView.ControllerVisibilityListener?) {
        this.controllerVisibilityListener = listener
        // The wrapper forwards each change to the caller's listener and also asks the control view
        // to lay itself out again.
        super.setControllerVisibilityListener { visibility ->
            this@MediaPlayerView.controllerVisibilityListener?.onVisibilityChanged(visibility)
            this@MediaPlayerView.controlView?.requestLayout()
        }
    }

    internal class ComponentListener(playerView: MediaPlayerView) : Player.Listener, MediaPlayerGestureDetector.OnGestureListener, MediaPlayerControlDelegate {
        /**
         * The view is held weakly, so being registered with the player does not keep it reachable;
         * every callback returns early once it is gone.
         */
        private val playerViewRef: WeakReference<MediaPlayerView> = WeakReference(playerView)

        /**
         * Player.Listener
         */
        override fun onCues(cueGroup: CueGroup) {
            val playerView = playerViewRef.get() ?: return
            playerView.subtitleView.displayCues(cues = cueGroup.cues)
        }

        override fun onRenderedFirstFrame() {
            val playerView = playerViewRef.get() ?: return
            val player = playerView.player ?: return
            // FLAG_SECURE blocks screenshots and display on non-secure screens; it is set or
            // cleared on each first rendered frame according to the player's capture rule.
            if (player.isCaptureAllowed()) {
                playerView.context.activity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                playerView.context.activity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val playerView = playerViewRef.get() ?: return
            val activity = playerView.context.activity() ?: return
            val player = playerView.player ?: return
            // Zero sizes are skipped, since they cannot form a valid ratio; the ratio is only
            // updated while already in picture-in-picture on API 26 and above.
            if (player.videoSize.width > 0 && player.videoSize.height > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode) {
                activity.setPictureInPictureParams(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(Rational(player.videoSize.width, player.videoSize.height))
                        .build()
                )
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val playerView = playerViewRef.get() ?: return
            val activity = playerView.context?.activity() ?: return
            val window = activity.window ?: return
            // The screen is kept awake only while playback is running.
            if (isPlaying) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        /**
         * MediaPlayerGestureDetector.OnGestureListener
         */
        override fun onSingleTap(e: MotionEvent): Boolean {
            playerViewRef.get()?.let {
                // A tap shows the controller unless it is already fully visible, in which case it
                // hides it.
                if (!it.isControllerFullyVisible) {
                    it.showController()
                }
                else {
                    it.hideController()
                }
            }
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            playerViewRef.get()?.enterPictureInPicture()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val playerView = playerViewRef.get() ?: return
            // Swaps in the lock view first, then shows the controller so the lock view appears at
            // once.
            lockScreen()
            playerView.showController()
        }

        override fun onScrubStart(offsetPositionMs: Long, positionMs: Long) {
            val playerView = playerViewRef.get() ?: return
            playerView.controlView?.onBeginSeekGesture()
            playerView.infoView?.onBeginSeekGesture()
            // Auto-hide is suspended for the whole scrub and restored in onScrubStop.
            playerView.removeAutoHideControl()
        }

        override fun onScrubMove(offsetPositionMs: Long, positionMs: Long) {
            val playerView = playerViewRef.get() ?: return
            // Moves only show the position; the player seeks once, when the scrub stops.
            playerView.controlView?.onContinueSeekGesture(Duration.ofMillis(positionMs))
            playerView.infoView?.onContinueSeekGesture(Duration.ofMillis(positionMs))
        }

        override fun onScrubStop(offsetPositionMs: Long, positionMs: Long) {
            val playerView = playerViewRef.get() ?: return
            val player = playerView.player ?: return
            player.seekTo(positionMs)
            playerView.controlView?.onEndSeekGesture()
            playerView.infoView?.onEndSeekGesture()
            playerView.resetAutoHideControl()
        }

        /**
         * MediaPlayerControlDelegate
         */
        override fun beginSeekBack() {
            playerViewRef.get()?.beginSeek(SeekDirection.Back)
        }


        override fun beginSeekForward() {
            playerViewRef.get()?.beginSeek(SeekDirection.Forward)

        }

        override fun endSeekBack() {
            playerViewRef.get()?.endSeek(SeekDirection.Back)
        }

        override fun endSeekForward() {
            playerViewRef.get()?.endSeek(SeekDirection.Forward)
        }

        override fun setResizeMode(resizeMode: Int) {
            val playerView = playerViewRef.get() ?: return
            // Any zoom is reset first, so the new resize mode applies to an untransformed frame.
            if (playerView.videoZoom != 1f) {
                playerView.zoomVideo(scaleFactor = 1f)
            }
            playerView.resizeMode = resizeMode
        }

        override fun resetAutoHideControl() {
            val playerView = playerViewRef.get() ?: return
            playerView.resetAutoHideControl()
        }

        override fun removeAutoHideControl() {
            val playerView = playerViewRef.get() ?: return
            playerView.removeAutoHideControl()
        }

        override fun lockScreen() {
            val playerView = playerViewRef.get() ?: return
            // Replacing the control view with the lock view makes isScreenLocked true.
            playerView.setControlView(controlView = MediaPlayerLockScreenView(playerView.context))
        }

        override fun unlockScreen() {
            val playerView = playerViewRef.get() ?: return
            // Builds a new view of the default class rather than bringing back the one replaced by
            // lockScreen.
            playerView.setControlView(controlView = MediaPlayerView.createControlView(playerView.context))
        }

        override fun openSettings() {
            val playerView = playerViewRef.get() ?: return
            // The view's context must be a FragmentActivity; the cast throws ClassCastException
            // otherwise.
            val fragmentManager = (playerView.context as FragmentActivity).supportFragmentManager
            val dialog = SettingsDialogFragment(args = SettingsArgs(playerView = playerView))
            dialog.show(fragmentManager)
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            playerViewRef.get()?.infoView?.onRateChange(rate = playbackParameters.speed)
        }

        override fun onDeviceVolumeChanged(volume: Int, deviceMuted: Boolean) {
            val playerView = playerViewRef.get() ?: return
            val audioManager = playerView.context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            // The volume is scaled against the music stream maximum. Example: volume 5 with a
            // maximum of 15 gives about 0.33.
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            playerView.infoView?.onVolumeChange(volume = volume.toFloat() / maxVolume.toFloat())
        }
    }
}
