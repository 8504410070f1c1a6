/*
 * Extends media3's PlayerView by hiding its built-in controller and subtitle children and layering
 * its own containers into the hierarchy: subtitles and a watermark inside the content frame, so
 * they zoom and pan with the video, then an on-screen subtitle layer and an info layer above it,
 * and a control container inside the controller. setPlayer moves a listener between players and
 * calls the attach and detach hooks. zoomVideo scales the content frame around a pivot and passes
 * the resulting translation through videoPan, which clamps it. onLayout re-applies that clamp
 * after every layout and swaps in a picture-in-picture time bar. Subtitle height is kept as a
 * fraction of the subtitle view's height.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import com.peldavo.nplayer.sdk.extensions.activity
import com.peldavo.nplayer.sdk.extensions.convertPointFromView
import com.peldavo.nplayer.sdk.extensions.removeFromParent
import kotlin.math.max

@OptIn(UnstableApi::class)
open class MediaPlayerBaseView(context: Context): PlayerView(context) {
    /**
     * setPlayer calls these hooks only when the player is a MediaPlayer: detach for the outgoing
     * player before super.setPlayer, attach for the incoming one after it.
     */
    open fun onAttachedToPlayer(player: MediaPlayer) {}
    open fun onDetachedFromPlayer(player: MediaPlayer) {}

    private val infoContainer: FrameLayout
    private val controlContainer: FrameLayout
    private val onScreenSubtitleContainer: FrameLayout
    private val onVideoSubtitleContainer: FrameLayout
    /**
     * Vertical subtitle text position as a fraction of subtitleView height; init sets it to 1f
     * directly, without calling setTextPosition.
     */
    private var subtitleTextFraction = 0f

    /**
     * Moves this class's SubtitleView between the container that lives inside the zoomed content
     * frame and the untransformed on-screen container; assigning the current value again re-adds
     * the view on top of the same container.
     */
    var subtitleDisplayPosition = SubtitleDisplayPosition.OnVideo
        set(value) {
            field = value
            val targetContainer = when (value) {
                SubtitleDisplayPosition.OnVideo -> onVideoSubtitleContainer
                SubtitleDisplayPosition.OnScreen -> onScreenSubtitleContainer
            }
            // The view must leave its current parent first, since Android's addView throws for a
            // child that already has a parent.
            subtitleView.removeFromParent()
            targetContainer.addView(subtitleView)
        }

    private val controlView: PlayerControlView
    internal val subtitleView: SubtitleView
    private val watermarkView: WatermarkView

    // Controller show timeout saved while auto-hide is disabled.
    private var savedControllerShowTimeoutMs: Int? = null
    private val playerListener = WeakPlayerListener(this)
    /**
     * Created in onLayout while the activity is in picture-in-picture mode, and removed and nulled
     * when it leaves.
     */
    private var pipTimeBarContainer: MediaPlayerPictureInPictureTimeBarContainer? = null

    /**
     * Looked up on every access; zoomVideo and videoPan transform this frame through its scale and
     * translation.
     */
    val videoContainerView: ViewGroup
        get() = findViewById<ViewGroup>(androidx.media3.ui.R.id.exo_content_frame)!!

    val infoContainerView: ViewGroup
        get() = infoContainer

    val controlContainerView: ViewGroup
        get() = controlContainer

    /**
     * The containers and subtitleView must exist before the subtitleDisplayPosition setter runs at
     * the end of init.
     */
    init {
        // Take out the default controller's children: it would show them again with its bars
        controlView = findViewById<PlayerControlView>(androidx.media3.ui.R.id.exo_controller)!!
        controlView.removeAllViews()

        // Note: the order of initialization below is important!

        // Prepare the containers and views; they are added to the view hierarchy below.
        onScreenSubtitleContainer = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        onVideoSubtitleContainer = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        subtitleView = SubtitleView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }
        watermarkView = WatermarkView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        // Add subtitle view
        // The player's own subtitle view is moved into the on-video container
        requireNotNull(super.getSubtitleView()).let { originalSubtitleView ->
            originalSubtitleView.children.forEach { it.visibility = View.INVISIBLE }
            // Our subtitleView is parked in the media3 subtitle view only until the setter call at
            // the end of init moves it into onVideoSubtitleContainer.
            originalSubtitleView.addView(subtitleView)
            originalSubtitleView.removeFromParent()
            onVideoSubtitleContainer.addView(originalSubtitleView)
        }

        this.findViewById<View>(androidx.media3.ui.R.id.exo_shutter).let { shutterView ->
            this.videoContainerView.addView(onVideoSubtitleContainer, videoContainerView.indexOfChild(shutterView))
            this.videoContainerView.addView(watermarkView, videoContainerView.indexOfChild(shutterView))
        }
        // Placed right above the content frame so on-screen subtitles ignore zoom and pan.
        this.addView(onScreenSubtitleContainer, this.indexOfChild(videoContainerView) + 1)

        infoContainer = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        // Stacks above the on-screen subtitles and below the controller.
        addView(infoContainer, indexOfChild(onScreenSubtitleContainer) + 1)

        // Container for player controls, added as the controlView's child
        controlContainer = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        // Being a child of the controller, this container shows and hides together with it.
        controlView.addView(controlContainer)

        subtitleDisplayPosition = SubtitleDisplayPosition.OnVideo
        subtitleTextFraction = 1f
    }

    /**
     * Returns null when the assigned player is not a MediaPlayer, so the listener, hooks and
     * controller detach in setPlayer are skipped for such players.
     */
    override fun getPlayer(): MediaPlayer? {
        return super.getPlayer() as? MediaPlayer
    }

    override fun setPlayer(player: Player?) {
        // Reads the outgoing player before super.setPlayer replaces it.
        this.player?.let {
            it.removeListener(playerListener)
            onDetachedFromPlayer(it)
        }

        super.setPlayer(player)

        // Attach to the sdk media player
        this.player?.let {
            it.addListener(playerListener)
            onAttachedToPlayer(it)

            // Do not show native UI
            controlView.setPlayer(null)
        }

        watermarkView.player = this.player
    }

    /**
     * Final, so subclasses cannot skip the picture-in-picture handling or the pan re-clamp.
     */
    final override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Activity.isInPictureInPictureMode exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Handling picture in picture timebar
            val activity = context.activity()

            if (activity?.isInPictureInPictureMode == true) {
                controlContainer.visibility = View.INVISIBLE

                // onLayout runs repeatedly, so the time bar is created only once per
                // picture-in-picture session.
                if (pipTimeBarContainer == null) {
                    pipTimeBarContainer = MediaPlayerPictureInPictureTimeBarContainer(context, this.player).also {
                        addView(it)
                    }
                }
            } else {
                controlContainer.visibility = View.VISIBLE
                pipTimeBarContainer?.removeFromParent()
                pipTimeBarContainer = null
            }
        }
        // Reassigning the current pan reruns the clamp against the new view sizes.
        this.videoPan = videoPan
    }

    /**
     * Restores the timeout stored by unsetAutoHideControl; with nothing stored the call changes
     * nothing.
     */
    fun setAutoHideControl() {
        val savedShowTimeout = savedControllerShowTimeoutMs ?: return
        controllerShowTimeoutMs = savedShowTimeout
        savedControllerShowTimeoutMs = null
    }

    /**
     * A timeout of 0 keeps the media3 controller from hiding on its own; returning early when it
     * is already 0 keeps a second call from overwriting a stored 5000 with 0.
     */
    fun unsetAutoHideControl() {
        if (controllerShowTimeoutMs == 0) {
            return
        }

        savedControllerShowTimeoutMs = controllerShowTimeoutMs
        controllerShowTimeoutMs = 0
    }

    var subtitleVisible: Boolean
        get() {
            return this.subtitleView.visibility == VISIBLE
        }
        set(value) {
            // INVISIBLE keeps the view's layout space while hidden.
            this.subtitleView.visibility = if (value) VISIBLE else INVISIBLE
        }

    var subtitleTextSize: SubtitleTextSize
        get() = subtitleView.textSize
        set(value) {
            subtitleView.textSize = value
        }

    var subtitleTextColor: SubtitleTextColor
        get() = subtitleView.textColor
        set(value) {
            subtitleView.textColor = value
        }

    var isSubtitleBackgroundVisible: Boolean
        get() = subtitleView.showsBackgroundBox
        set(value) {
            subtitleView.showsBackgroundBox = value
        }

    var subtitlePaddingLeft: Float
        get() = subtitleView.paddingLeft
        set(value) {
            subtitleView.paddingLeft = value
        }

    var subtitlePaddingRight: Float
        get() = subtitleView.paddingRight
        set(value) {
            subtitleView.paddingRight = value
        }

    /**
     * The setter clamps each axis to half the overflow of the zoomed frame: frame 1000 wide, zoom
     * 2 and view 1000 give range 500, so x 800 becomes 500; at zoom 1 the range is 0 and panning
     * is blocked.
     */
    var videoPan: PointF
        get() {
            return PointF(
                videoContainerView.translationX,
                videoContainerView.translationY)
        }
        set(value) {
            var newVideoPan = value
            // Do not allow horizontal panning if video scale does not exceed width
            val panXAxisRange =
                max(0f, (videoContainerView.width * videoZoom - width) / 2)
            newVideoPan = PointF(
                newVideoPan.x.coerceIn(-panXAxisRange, panXAxisRange),
                newVideoPan.y
            )
            videoContainerView.translationX = newVideoPan.x

            // Do not allow vertical panning if video scale does not exceed height
            val panYAxisRange =
                max(0f, (videoContainerView.height * videoZoom - height) / 2)
            newVideoPan = PointF(
                newVideoPan.x,
                newVideoPan.y.coerceIn(-panYAxisRange, panYAxisRange)
            )
            videoContainerView.translationY = newVideoPan.y
        }

    var videoZoom: Float = 1.0f
        /**
         * Only zoomVideo changes this, and it does so before setting videoPan so the clamp uses
         * the new zoom.
         */
        private set

    /**
     * The scale is limited to 0.5 to 8. The inverted frame matrix maps the pivot back to unscaled
     * content, and the new translation keeps that point under the pivot: width 1000 at zoom 1,
     * pivot x 750 and new zoom 2 give 1000 - 500 + 750 - 1500 = -250, so 750 maps to
     * (750-500)*2+500-250 = 750.
     */
    fun zoomVideo(scaleFactor: Float, pivotX: Float, pivotY: Float) {
        val newVideoZoom = scaleFactor.coerceIn(0.5f, 8.0f)
        this.videoZoom = newVideoZoom

        val matrix = Matrix()
        videoContainerView.matrix.invert(matrix)

        // Subtracting left and top turns parent coordinates into the frame's own layout
        // coordinates.
        val pointer =
            PointF(
                pivotX - videoContainerView.left,
                pivotY - videoContainerView.top)

        val pointerInMatrix = floatArrayOf(pointer.x, pointer.y)
        matrix.mapPoints(pointerInMatrix)

        val newMatrix = Matrix()
        newMatrix.postTranslate(
            videoContainerView.width / 2f,
            videoContainerView.height / 2f)
        newMatrix.postScale(
            newVideoZoom,
            newVideoZoom)
        newMatrix.postTranslate(
            -videoContainerView.width / 2f,
            -videoContainerView.height / 2f)
        newMatrix.postTranslate(
            pointer.x - (pointerInMatrix[0]) * newVideoZoom,
            pointer.y - (pointerInMatrix[1]) * newVideoZoom)

        val values = FloatArray(9)
        newMatrix.getValues(values)
        this.videoContainerView.scaleX = values[Matrix.MSCALE_X]
        this.videoContainerView.scaleY = values[Matrix.MSCALE_Y]
        val newVideoPan = PointF(
            values[Matrix.MTRANS_X],
            values[Matrix.MTRANS_Y])
        this.videoPan = newVideoPan

        // Called after scale and clamped pan have been applied.
        onVideoZoomChange(videoZoom)
    }

    /**
     * Zooms around the content frame's centre, given in this view's coordinates.
     */
    fun zoomVideo(scaleFactor: Float) {
        zoomVideo(scaleFactor,
            (videoContainerView.left + videoContainerView.width / 2f),
            (videoContainerView.top + videoContainerView.height / 2f))
    }

    open fun onVideoZoomChange(scaleFactor: Float) {}

    fun containsPointInSubtitleTextBounds(point: PointF): Boolean {
        if (!this.subtitleVisible) {
            return false
        }

        // In OnVideo mode the subtitle view sits inside the scaled frame, so the point is mapped
        // into the frame and divided by its scale before the hit test.
        val pt = if (this.subtitleDisplayPosition == SubtitleDisplayPosition.OnVideo) {
            val posInVideo = this.videoContainerView.convertPointFromView(this, point)
            PointF(
                posInVideo.x / this.videoContainerView.scaleX,
                posInVideo.y / this.videoContainerView.scaleY)
        } else {
            point
        }

        return subtitleView.containsPointInTextBounds(pt)
    }

    /**
     * The getter is height times fraction in subtitleView coordinates, such as 600 * 0.9 = 540.
     * The setter maps a y in this view's coordinates the same way as the hit test and divides by
     * the height.
     */
    var subtitleTextPixelPosition: Float
        get() = this.subtitleView.height * this.subtitleTextFraction
        set(value) {
            val pt = if (this.subtitleDisplayPosition == SubtitleDisplayPosition.OnVideo) {
                val posInVideo = this.videoContainerView.convertPointFromView(this, PointF(0f, value))
                val scaled = PointF(
                    posInVideo.x / this.videoContainerView.scaleX,
                    posInVideo.y / this.videoContainerView.scaleY)
                scaled
            } else {
                PointF(0f, value)
            }

            this.subtitleTextFractionPosition = pt.y / this.subtitleView.height
        }

    /**
     * Stores the fraction and always applies it with bottom alignment.
     */
    var subtitleTextFractionPosition: Float
        get() = this.subtitleTextFraction
        set(value) {
            this.subtitleTextFraction = value
            subtitleView.setTextPosition(
                SubtitleTextPosition.Fraction(value),
                SubtitleTextAlignment.Bottom)
        }
}
