/*
 * Extends the media3 PlayerView by rebuilding part of its view tree. The stock controller and
 * subtitle children are hidden, and its own subtitle view, watermark, info container and control
 * container are inserted around the video content frame. Zoom and pan are applied as scale and
 * translation on that content frame. Every pan goes through the videoPan setter so it stays
 * clamped, and onLayout re-applies it after size changes. setPlayer moves the shared listener and
 * the attach/detach hooks between players, and onLayout swaps the controls for a
 * picture-in-picture time bar while the activity is in that mode.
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
open class MediaPlayerBaseView @JvmOverloads constructor(
    context: Context,
): PlayerView(context) {
    /**
     * Controller timeout saved by unsetAutoHideControl while auto-hide is off; null when nothing
     * is saved, which makes setAutoHideControl a no-op.
     */
    private var autoHideTimeoutMs: Int? = null

    private val infoContainer: FrameLayout
    /**
     * Added inside the stock controller, whose own children are hidden, so it is shown and hidden
     * together with the controller.
     */
    private val controlContainer: FrameLayout
    private val controlView: PlayerControlView
    private val subtitleView: SubtitleView
    private val watermarkView: WatermarkView

    /**
     * Sits inside the video content frame, so subtitles placed here scale and pan with the video.
     */
    private val subtitleOnVideoContainer: FrameLayout
    /**
     * Sits directly above the content frame in this view, so subtitles placed here are unaffected
     * by zoom and pan.
     */
    private val subtitleOnScreenContainer: FrameLayout

    var subtitleDisplayPosition: SubtitleDisplayPosition = SubtitleDisplayPosition.OnVideo
        set(value) {
            // Setting any value, even the current one, detaches subtitleView and re-adds it to the
            // matching container. Detaching first is needed because ViewGroup.addView rejects a
            // child that still has a parent.
            field = value

            when (value) {
                SubtitleDisplayPosition.OnScreen -> subtitleOnScreenContainer
                SubtitleDisplayPosition.OnVideo -> subtitleOnVideoContainer
            }.apply {
                removeFromParent(subtitleView)
                addView(subtitleView)
            }
        }

    val videoContainerView: ViewGroup
        get() = findViewById(androidx.media3.ui.R.id.exo_content_frame)

    val infoContainerView: ViewGroup
        get() = infoContainer

    val controlContainerView: ViewGroup
        get() = controlContainer

    var subtitleTextSize: SubtitleTextSize
        get() {
            return subtitleView.textSize
        }
        set(value) {
            subtitleView.textSize = value
        }

    private var pictureInPictureTimeBar: MediaPlayerPictureInPictureTimeBarContainer? = null
    /**
     * Last zoom set by zoomVideo, always within 1 to 8; the videoPan setter uses it to size the
     * pan bounds.
     */
    var videoZoom: Float = 1f
        private set

    private val playerListener = PlayerViewListener(this)

    /**
     * Returns null when the attached Player is not a MediaPlayer, so setPlayer skips the listener
     * and hooks for such players.
     */
    override fun getPlayer(): MediaPlayer? {
        return super.getPlayer() as? MediaPlayer
    }

    override fun setPlayer(player: Player?) {
        // The old player loses the listener and gets onDetachedFromPlayer before super.setPlayer
        // replaces it.
        if (this.player != null) {
            this.player!!.removeListener(playerListener)
            onDetachedFromPlayer(this.player!!)
        }

        super.setPlayer(player)

        if (this.player != null) {
            this.player!!.addListener(playerListener)
            onAttachedToPlayer(this.player!!)
            // Cleared after super.setPlayer has handed the player to the controller, so the stock
            // controls do not drive a MediaPlayer.
            controlView.player = null
        }

        // Runs on every call, so the watermark also receives null when the player is removed or is
        // not a MediaPlayer.
        watermarkView.player = this.player
    }

    open fun onAttachedToPlayer(player: MediaPlayer) {
    }

    open fun onDetachedFromPlayer(player: MediaPlayer) {
    }

    /**
     * Final so subclasses cannot skip the picture-in-picture handling or the pan re-clamp done
     * after each layout.
     */
    final override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (Build.VERSION.SDK_INT >= 24) {
            // Without an activity the view counts as not in picture-in-picture, and videoPan is
            // still re-applied below.
            val activity = context.activity()
            val isInPictureInPicture = activity?.isInPictureInPictureMode == true

            if (isInPictureInPicture) {
                controlContainer.visibility = INVISIBLE

                if (pictureInPictureTimeBar == null) {
                    // Built once per picture-in-picture session with the player current at that
                    // moment; clearing it on exit makes the next entry build a new one.
                    pictureInPictureTimeBar = MediaPlayerPictureInPictureTimeBarContainer(context, player)
                    addView(pictureInPictureTimeBar)
                }
            } else {
                controlContainer.visibility = VISIBLE
                pictureInPictureTimeBar?.let {
                    removeFromParent(it)
                }
                pictureInPictureTimeBar = null
            }
        }

        videoPan = videoPan // Re-apply the setter to keep the video within bounds
    }

    init {
        // The controller view is kept, but its stock children are hidden, so only what
        // controlContainer holds is shown.
        controlView = this.findViewById(androidx.media3.ui.R.id.exo_controller)
        controlView.children.forEach {
            it.visibility = View.INVISIBLE
        }

        subtitleOnScreenContainer = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        subtitleOnVideoContainer = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        subtitleView = SubtitleView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        watermarkView = WatermarkView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        // The stock subtitle view gets its children hidden, hosts subtitleView for now, and is
        // moved into subtitleOnVideoContainer. The final subtitleDisplayPosition assignment then
        // moves subtitleView into that container directly.
        requireNotNull(super.getSubtitleView()).apply {
            children.forEach {
                it.visibility = View.INVISIBLE
            }

            addView(subtitleView)
            removeFromParent(this)
            subtitleOnVideoContainer.addView(this)
        }

        controlContainer = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        infoContainer = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        // Both are inserted at the shutter's current index. This gives the order subtitle
        // container, watermark, shutter inside the content frame, so the shutter draws over them.
        findViewById<View>(androidx.media3.ui.R.id.exo_shutter).apply {
            videoContainerView.addView(subtitleOnVideoContainer, videoContainerView.indexOfChild(this))
            videoContainerView.addView(watermarkView, videoContainerView.indexOfChild(this))
        }

        // Stacks subtitleOnScreenContainer directly above the content frame and infoContainer
        // directly above that.
        addView(subtitleOnScreenContainer, indexOfChild(videoContainerView) + 1)
        addView(infoContainer, indexOfChild(subtitleOnScreenContainer) + 1)
        controlView.addView(controlContainer)

        // Place the subtitle view in its initial container
        this.subtitleDisplayPosition = SubtitleDisplayPosition.OnVideo
    }

    // Pans the video container, keeping the zoomed video within the bounds of this view
    var videoPan: PointF
        get() = PointF(videoContainerView.translationX, videoContainerView.translationY)
        set(value) {
            // Each axis is limited to half the amount by which the scaled container exceeds this
            // view. A 1000 px container at zoom 2 in a 1000 px view gives maxX 500, and at zoom 1
            // gives 0. max(0, ...) keeps the range valid when the scaled container is smaller.
            val maxX = max(0f, (videoContainerView.width * videoZoom - width) / 2)
            videoContainerView.translationX = value.x.coerceIn(-maxX, maxX)

            val maxY = max(0f, (videoContainerView.height * videoZoom - height) / 2)
            videoContainerView.translationY = value.y.coerceIn(-maxY, maxY)
        }

    fun setAutoHideControl() {
        // Restores the timeout saved by unsetAutoHideControl and forgets it; returns without
        // change when nothing was saved.
        controllerShowTimeoutMs = autoHideTimeoutMs ?: return
        autoHideTimeoutMs = null
    }

    fun unsetAutoHideControl() {
        // Skipped when already 0, so a repeated call cannot overwrite the saved timeout with 0; a
        // timeout of 0 keeps the controller from auto-hiding.
        if (controllerShowTimeoutMs == 0) return
        autoHideTimeoutMs = controllerShowTimeoutMs
        controllerShowTimeoutMs = 0
    }

    fun zoomVideo(scaleFactor: Float, pivotX: Float, pivotY: Float) {
        // Clamped, so 10 becomes 8 and 0.5 becomes 1.
        videoZoom = scaleFactor.coerceIn(1f, 8f)

        val contentWindowMatrix = Matrix()
        // Inverting the current matrix maps the pivot back to unzoomed content coordinates; the
        // pivot is given in this view's coordinates, so the container's left and top are
        // subtracted first.
        videoContainerView.matrix.invert(contentWindowMatrix)

        val pivotPoint = PointF(
            pivotX - videoContainerView.left,
            pivotY - videoContainerView.top
        )

        val pivotPointInContent = floatArrayOf(pivotPoint.x, pivotPoint.y).also {
            contentWindowMatrix.mapPoints(it)
        }

        val newMatrix = Matrix().apply {
            // Scale around the center of the container
            postTranslate(videoContainerView.width / 2f, videoContainerView.height / 2f)
            // Zoom
            postScale(videoZoom, videoZoom)
            postTranslate(-videoContainerView.width / 2f, -videoContainerView.height / 2f)

            // Keep the pivot point at the same place on screen
            postTranslate(
                pivotPoint.x - (pivotPointInContent[0] * videoZoom),
                pivotPoint.y - (pivotPointInContent[1] * videoZoom)
            )
        }

        // Apply the resulting scale to the container
        val newMatrixValues = FloatArray(9).also {
            newMatrix.getValues(it)
        }
        // Only the scale and translation entries of the composed matrix are used. Scale goes
        // straight to the view, while translation passes through videoPan for clamping.
        videoContainerView.scaleX = newMatrixValues[Matrix.MSCALE_X]
        videoContainerView.scaleY = newMatrixValues[Matrix.MSCALE_Y]

        // Apply the resulting translation, clamped to the bounds
        videoPan = PointF(
            newMatrixValues[Matrix.MTRANS_X],
            newMatrixValues[Matrix.MTRANS_Y]
        )

        // Receives the clamped zoom, after scale and pan have been applied.
        onVideoZoomChange(videoZoom)
    }

    /**
     * Zooms around the container's center, given in this view's coordinates as the main overload
     * expects.
     */
    fun zoomVideo(scaleFactor: Float) {
        zoomVideo(
            scaleFactor,
            videoContainerView.left + videoContainerView.width / 2f,
            videoContainerView.top + videoContainerView.height / 2f
        )
    }

    open fun onVideoZoomChange(scaleFactor: Float) {}

    /**
     * Fraction of subtitleView's height at which the text is placed, bottom-aligned; the getter of
     * subtitleTextPixelPosition turns it back into pixels.
     */
    var subtitleTextFractionPosition: Float = 1f
        set(value) {
            field = value

            subtitleView.setTextPosition(SubtitleTextPosition.Fraction(value), SubtitleTextAlignment.Bottom)
        }

    var subtitleTextPixelPosition: Float
        get() {
            // A height of 400 with fraction 0.75 gives 300.
            return subtitleView.height * subtitleTextFractionPosition
        }
        set(value) {
            // The value is a y coordinate in this view. In OnVideo mode it is converted against
            // the video container and divided by its scale, so the stored fraction refers to the
            // unzoomed subtitle view.
            var position = PointF(0f, value)
            if (subtitleDisplayPosition == SubtitleDisplayPosition.OnVideo) {
                val convertedPosition = convertPointFromView(videoContainerView, this, position)
                position = PointF(convertedPosition.x / videoContainerView.scaleX, convertedPosition.y / videoContainerView.scaleY)
            }

            subtitleTextFractionPosition = position.y / subtitleView.height
        }

    fun containsPointInSubtitleTextBounds(point: PointF) : Boolean {
        // Returns false whenever subtitleView is not VISIBLE; otherwise the point is converted the
        // same way as in subtitleTextPixelPosition before the hit test.
        if (subtitleView.visibility == VISIBLE) {
            var normalizedPoint = point

            if (subtitleDisplayPosition == SubtitleDisplayPosition.OnVideo) {
                val convertedPoint = convertPointFromView(videoContainerView, this, point)
                normalizedPoint = PointF(convertedPoint.x / videoContainerView.scaleX, convertedPoint.y / videoContainerView.scaleY)
            }

            if (subtitleView.containsPointInTextBounds(normalizedPoint)) {
                // Within subtitle text bounds
                return true
            }
        }

        return false
    }
}
