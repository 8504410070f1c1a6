/*
 * Reacts to player events on behalf of a MediaPlayerBaseView that it holds only weakly. Each
 * callback silently does nothing once the view is gone, and most also need the view's context to
 * resolve to an activity. It draws cues into the view's subtitle view, sets window flags for
 * screen capture and keep-screen-on, and updates the picture-in-picture aspect ratio. It also
 * hides the buffering indicator while the user scrubs.
 */
package com.peldavo.nplayer.sdk

import android.app.PictureInPictureParams
import android.os.Build
import android.util.Rational
import android.view.WindowManager
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.ui.PlayerView
import com.peldavo.nplayer.sdk.extensions.activity
import java.lang.ref.WeakReference
import java.time.Duration

internal class PlayerViewListener(playerView: MediaPlayerBaseView) : MediaPlayer.Listener {
    /**
     * A weak reference, so this listener never keeps the view or its activity alive.
     */
    private val viewRef = WeakReference(playerView)

    override fun onCues(cueGroup: CueGroup) {
        viewRef.get()?.let {
            it.subtitleView.displayCues(cueGroup.cues)
        }
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording of the window. The flag follows
     * isCaptureAllowed of whichever player most recently rendered a first frame.
     */
    fun onRenderedFirstFrame() {
        viewRef.get()?.let { playerView ->
            playerView.player?.let { player ->
                if (player.isCaptureAllowed()) {
                    playerView.context.activity()?.window
                        ?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    playerView.context.activity()?.window
                        ?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
    }

    /**
     * The size is read from player.videoSize. A zero width or height, as before any video is
     * decoded, skips the update.
     */
    fun onVideoSizeChanged(videoSize: VideoSize) {
        viewRef.get()?.let { playerView ->
            playerView.context.activity()?.let { activity ->
                playerView.player?.let { player ->
                    if (player.videoSize.width > 0 && player.videoSize.height > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Only refreshes params while already in picture-in-picture. Entering
                            // that mode is handled elsewhere.
                            if (activity.isInPictureInPictureMode) {
                                val builder = PictureInPictureParams.Builder()
                                val aspectRatio = Rational(
                                    player.videoSize.width,
                                    player.videoSize.height
                                )
                                // Picture-in-picture only accepts ratios between 1/2.39 and 2.39
                                if (aspectRatio.toFloat() <= 2.39 && aspectRatio.toFloat() >= 1 / 2.39) {
                                    // For example, 1920x1080 gives about 1.78 and is applied.
                                    // 2560x1000 gives 2.56, which is out of range, so the params
                                    // are set without an aspect ratio.
                                    builder.setAspectRatio(aspectRatio)
                                }
                                activity.setPictureInPictureParams(builder.build())
                            }
                        }
                    }
                }
            }
        }
    }

    fun onIsPlayingChanged(isPlaying: Boolean) {
        viewRef.get()?.let { playerView  ->
            playerView.context?.activity()?.window?.let { window ->
                if (isPlaying) {
                    // The screen stays on only while playback is running. Pausing, ending or
                    // buffering clears the flag.
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    override fun onScrubStart(position: Duration) {
        // Hides the spinner during scrubbing. onScrubStop then sets ALWAYS, whatever the setting
        // was before.
        viewRef.get()?.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
    }

    override fun onScrubMove(position: Duration) {
    }

    override fun onScrubStop(position: Duration) {
        viewRef.get()?.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
    }
}
