package com.peldavo.nplayer.sdk

import android.content.Context
import android.graphics.PointF
import android.media.AudioManager
import android.view.MotionEvent
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.extensions.activity
import com.peldavo.nplayer.sdk.extensions.getDeviceVolume
import com.peldavo.nplayer.sdk.extensions.isSeekable
import com.peldavo.nplayer.sdk.gesture.BaseGestureDetector
import com.peldavo.nplayer.sdk.gesture.LongPressGestureDetector
import com.peldavo.nplayer.sdk.gesture.PanGestureDetector
import com.peldavo.nplayer.sdk.gesture.PinchGestureDetector
import com.peldavo.nplayer.sdk.gesture.TapGestureDetector
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.min

internal class MediaPlayerGestureDetector(private val context: Context,
                                          playerView: MediaPlayerView,
                                          private val gestureListener: OnGestureListener) {

    /**
     * Weak so this class does not keep the view alive. Every access tolerates the view being gone.
     */
    private val playerViewRef = WeakReference(playerView)

    /**
     * Set only when a subtitle drag or pinch paused playback, so the end of that gesture resumes
     * only what it paused.
     */
    private var pausedByGesture = false

    private val componentListener = ComponentListener(this)

    private val longPressDetector = LongPressGestureDetector(context, componentListener)
    private val tapDetector = TapGestureDetector(context, componentListener)
    private val panDetector = PanGestureDetector(context, componentListener)
    private val pinchDetector = PinchGestureDetector(context, componentListener)

    private var activeDetector: BaseGestureDetector? = null

    // Interface

    interface OnGestureListener {
        fun onSingleTap(e: MotionEvent): Boolean
        fun onDoubleTap(e: MotionEvent): Boolean

        fun onLongPress(e: MotionEvent)

        fun onScrubStart(offsetPositionMs: Long, positionMs: Long)
        fun onScrubMove(offsetPositionMs: Long, positionMs: Long)
        fun onScrubStop(offsetPositionMs: Long, positionMs: Long)
    }

    // API

    fun onTouchEvent(e: MotionEvent?): Boolean {
        if (e == null) {
            return false
        }

        val activeDetector = this.activeDetector
        if (activeDetector != null) {
            if (activeDetector.onTouchEvent(e)) {
                return true
            }
            this.activeDetector = null
            return false
        }

        // Pinch is tried before pan, so a two-finger scale wins over a pan. A claimed pinch or pan
        // cancels a pending long press, which would otherwise fire mid-gesture.
        if (pinchDetector.onTouchEvent(e)) {
            longPressDetector.cancel()
            this.activeDetector = pinchDetector
            return true
        }

        if (panDetector.onTouchEvent(e)) {
            longPressDetector.cancel()
            this.activeDetector = panDetector
            return true
        }

        if (tapDetector.onTouchEvent(e)) {
            return true
        }

        if (longPressDetector.onTouchEvent(e)) {
            return true
        }

        return false
    }

    /**
     * Holds only a weak reference back to the owner, so the child detectors that keep this
     * listener do not keep the owner alive.
     */
    private class ComponentListener(detector: MediaPlayerGestureDetector) : LongPressGestureDetector.OnLongPressGestureListener, PinchGestureDetector.OnPinchGestureListener, PanGestureDetector.OnPanGestureListener, TapGestureDetector.OnTapGestureListener {
        private val detectorRef = WeakReference(detector)

        private var mode: GestureMode = GestureMode.Undefined
        private var scrubBasePosition: Long? = null
        private var volumeStart: Float? = null
        private var brightnessStart: Float? = null
        private var zoomStart: Float = 1.0F
        private var videoPanStart: PointF = PointF()
        private var subtitleSizeStart: MediaPlayerActivityConfiguration.SubtitleTextSize? = null

        private fun axisDelta(axis: GestureAxis, first: MotionEvent, second: MotionEvent): Float =
            if (axis == GestureAxis.Horizontal) second.x - first.x else second.y - first.y

        override fun onSingleTap(e: MotionEvent): Boolean {
            val detector = detectorRef.get()
            if (detector == null) {
                return false
            }

            return detector.gestureListener.onSingleTap(e)
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val detector = detectorRef.get()
            if (detector == null) {
                return false
            }

            if (detector.playerViewRef.get()?.isScreenLocked == true) {
                return false
            }

            // While zoomed, a double tap only resets the zoom to 1 and is consumed instead of
            // being forwarded.
            if (detector.playerViewRef.get()?.videoZoom != 1f) {
                detector.playerViewRef.get()?.zoomVideo(1f)
                return true
            }

            return detector.gestureListener.onDoubleTap(e)
        }

        override fun onLongPress(e: MotionEvent) {
            val detector = detectorRef.get()
            if (detector == null) {
                return
            }

            if (detector.playerViewRef.get()?.isScreenLocked == true) {
                return
            }

            detector.gestureListener.onLongPress(e)
        }

        override fun onPanBegin(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val detector = detectorRef.get()
            if (detector == null) {
                return false
            }

            if (detector.playerViewRef.get()?.isScreenLocked == true) {
                return false
            }

            // Only one gesture mode runs at a time. A pinch or pan already in progress blocks a
            // new one until its end resets the mode.
            if (mode != GestureMode.Undefined) {
                return false
            }

            val playerView = detector.playerViewRef.get()

            when (e2.pointerCount) {
                1 -> {
                    // Ties go to the vertical axis. Vertical drags are split: on the subtitle text
                    // they move it, otherwise the left half sets brightness and the right half
                    // sets volume.
                    val axis = if (abs(distanceX) > abs(distanceY)) GestureAxis.Horizontal else GestureAxis.Vertical
                    mode = if (axis == GestureAxis.Horizontal) {
                        GestureMode.Scrub
                    } else if (playerView?.containsPointInSubtitleTextBounds(PointF(e2.x, e2.y)) == true) {
                        GestureMode.SubtitlePosition
                    } else if (e2.x < viewWidth() / 2) {
                        GestureMode.ScreenBrightness
                    } else {
                        GestureMode.AudioVolume
                    }

                    when(mode) {
                        GestureMode.Scrub -> {
                            val player = detector.playerViewRef.get()?.player
                            if (player == null || !player.isSeekable) {
                                return false
                            }

                            // The base must be set before computing the offset, which returns 0
                            // while the base is null.
                            scrubBasePosition = player.currentPosition
                            val seekPositionOffset = computeSeekOffset(player, axisDelta(GestureAxis.Horizontal, e1, e2), viewWidth())
                            detector.gestureListener.onScrubStart(seekPositionOffset, checkNotNull(scrubBasePosition) + seekPositionOffset)
                        }
                        GestureMode.AudioVolume -> {
                            val audioManager = detector.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            volumeStart = audioManager.getDeviceVolume()
                        }
                        GestureMode.ScreenBrightness -> {
                            val attributes = detector.context.activity()?.window?.attributes
                            if (attributes != null) {
                                // A negative window brightness means the system default is in use,
                                // so 0.5 is taken as the starting level.
                                brightnessStart = if(attributes.screenBrightness >= 0f) attributes.screenBrightness else 0.5f
                            }
                        }
                        GestureMode.SubtitlePosition -> {
                            val player = detector.playerViewRef.get()?.player
                            // Playback is paused while the subtitle is dragged.
                            if (player == null || player.isPlaying) {
                                detector.pausedByGesture = true
                                detector.playerViewRef.get()?.player?.pause()
                            }
                        }
                        else -> {}
                    }
                }

                2 -> {
                    if (playerView == null) {
                        return false
                    }

                    // Two-finger panning only applies while the video is zoomed in.
                    if (playerView.videoZoom <= 1f) {
                        return false
                    }

                    mode = GestureMode.VideoPan
                    videoPanStart = playerView.videoPan
                }
                else -> {}
            }

            // True only when a mode was chosen, so the pan detector claims the gesture only then.
            return mode != GestureMode.Undefined
        }

        override fun onPan(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) {
            val detector = detectorRef.get()
            if (detector == null) {
                return
            }

            when (mode) {
                GestureMode.Scrub -> {
                    val player = detector.playerViewRef.get()?.player
                    if (player == null || !player.isSeekable) {
                        return
                    }
                    val seekPositionOffset = computeSeekOffset(player, axisDelta(GestureAxis.Horizontal, e1, e2), viewWidth())
                    detector.gestureListener.onScrubMove(seekPositionOffset, checkNotNull(scrubBasePosition) + seekPositionOffset)
                }
                GestureMode.AudioVolume -> {
                    // The sign is reversed so an upward drag raises the value. The full view
                    // height spans the whole 0..1 range. With height 800, a 200 px upward drag
                    // adds 0.25.
                    val volumeChange = if (viewHeight() > 0) axisDelta(GestureAxis.Vertical, e2, e1) / viewHeight() else 0F
                    val volume = (checkNotNull(volumeStart) + volumeChange).coerceIn(0F, 1F)
                    detector.playerViewRef.get()?.volume = volume
                }
                GestureMode.ScreenBrightness -> {
                    val brightnessChange = if (viewHeight() > 0) axisDelta(GestureAxis.Vertical, e2, e1) / viewHeight() else 0F
                    val brightness = (checkNotNull(brightnessStart) + brightnessChange).coerceIn(0F, 1F)
                    detector.playerViewRef.get()?.brightness = brightness
                }
                GestureMode.VideoPan -> {
                    // The offset is measured from the pan's first event and added to the pan
                    // captured at start, not accumulated per move.
                    val offsetX = e2.x - e1.x
                    val offsetY = e2.y - e1.y
                    detector.playerViewRef.get()?.videoPan = PointF(videoPanStart.x + offsetX, videoPanStart.y + offsetY)
                }
                GestureMode.SubtitlePosition -> {
                    // The subtitle follows the finger's y position and is bottom-aligned there.
                    detector.playerViewRef.get()?.setSubtitleTextPosition(SubtitleTextPosition.Pixel(e2.y), SubtitleTextAlignment.Bottom)
                }
                else -> {}
            }
        }

        override fun onPanEnd(e1: MotionEvent, e2: MotionEvent) {
            val detector = detectorRef.get()
            if (detector == null) {
                return
            }

            when (mode) {
                GestureMode.Scrub -> {
                    val player = detector.playerViewRef.get()?.player
                    if (player == null || !player.isSeekable) {
                        return
                    }
                    val seekPositionOffset = computeSeekOffset(player, axisDelta(GestureAxis.Horizontal, e1, e2), viewWidth())
                    detector.gestureListener.onScrubStop(seekPositionOffset, checkNotNull(scrubBasePosition) + seekPositionOffset)
                }
                GestureMode.SubtitlePosition -> {
                    if (detector.pausedByGesture) {
                        detector.pausedByGesture = false
                        detector.playerViewRef.get()?.player?.play()
                    }
                }
                else -> {}
            }
            mode = GestureMode.Undefined
        }

        override fun onPinchBegin(pt: PointF): Boolean {
            val detector = detectorRef.get()
            if (detector == null) {
                return false
            }

            if (detector.playerViewRef.get()?.isScreenLocked == true) {
                return false
            }

            if (mode != GestureMode.Undefined) {
                return false
            }

            val playerView = detector.playerViewRef.get()
            if (playerView == null) {
                return false
            }

            // A pinch starting on the subtitle text scales the subtitle and pauses playback.
            // Anywhere else it zooms the video.
            if (playerView.containsPointInSubtitleTextBounds(pt)) {
                val player = detector.playerViewRef.get()?.player
                if (player == null || player.isPlaying) {
                    detector.pausedByGesture = true
                    detector.playerViewRef.get()?.player?.pause()
                }
                mode = GestureMode.SubtitleScale
                subtitleSizeStart = playerView.subtitleTextSize
            } else {
                mode = GestureMode.VideoScale
                zoomStart = playerView.videoZoom
            }

            return true
        }

        override fun onPinch(scaleFactor: Float, focusX: Float, focusY: Float) {
            val detector = detectorRef.get()
            if (detector == null) {
                return
            }

            val playerView = detector.playerViewRef.get()
            if (playerView == null) {
                return
            }

            when(mode) {
                GestureMode.VideoScale -> {
                    // The scale factor multiplies the value captured at pinch start, so it is
                    // applied as the total scale since the pinch began.
                    playerView.zoomVideo(zoomStart * scaleFactor, focusX, focusY)
                }
                GestureMode.SubtitleScale -> {
                    playerView.subtitleTextSize = checkNotNull(subtitleSizeStart) * scaleFactor
                }
                else -> {}
            }
        }

        override fun onPinchEnd() {
            val detector = detectorRef.get()
            if (detector == null) {
                return
            }

            if (mode == GestureMode.SubtitleScale) {
                if (detector.pausedByGesture) {
                    detector.pausedByGesture = false
                    detector.playerViewRef.get()?.player?.play()
                }
            }
            mode = GestureMode.Undefined
        }

        private fun viewWidth(): Int {
            val detector = detectorRef.get()
            if (detector == null) {
                return 0
            }

            return detector.playerViewRef.get()?.width ?: 0
        }

        private fun viewHeight(): Int {
            val detector = detectorRef.get()
            if (detector == null) {
                return 0
            }

            return detector.playerViewRef.get()?.height ?: 0
        }

        /**
         * Maps a horizontal drag to a seek offset: a swipe across the full view width moves by at
         * most min(3 minutes, duration). With width 1000 px, a 250 px drag and a 10-minute video,
         * the offset is 0.25 * 180000 = 45000 ms.
         */
        private fun computeSeekOffset(player: Player, x: Float, width: Int): Long {
            val offsetMax = 3 * 60 * 1000L
            // A zero width (view gone or not laid out) and an unset base both give no seek.
            if (width == 0) {
                return 0
            }

            if (scrubBasePosition == null) {
                return 0
            }

            // The target is clamped to 0..duration, and the offset is returned relative to the
            // base. Near the start or end, the offset is therefore smaller than the drag suggests.
            val newPosition = scrubBasePosition!! + ((x / width) * min(offsetMax, player.duration)).toLong()
            return newPosition.coerceIn(0, player.duration) - scrubBasePosition!!
        }
    }
}
