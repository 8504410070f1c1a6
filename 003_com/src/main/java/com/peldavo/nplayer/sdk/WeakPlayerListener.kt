/*
 * Reacts to MediaPlayer events by updating a MediaPlayerBaseView and the window of its activity.
 * The view is held through a WeakReference, so the listener does not keep it alive, and each
 * callback does nothing once the view is gone. Cues feed the subtitle view and video size feeds
 * picture-in-picture parameters. Playing state toggles keep-screen-on, scrubbing hides the
 * buffering indicator until it stops, and the first rendered frame adds or clears FLAG_SECURE
 * depending on whether capture is allowed.
 */
package com.peldavo.nplayer.sdk

import android.app.PictureInPictureParams
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.WindowManager
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.ui.PlayerView
import com.peldavo.nplayer.sdk.extensions.activity
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.Executors

// Player listener that holds its view weakly and updates subtitles, picture-in-picture
// parameters, window flags and the buffering indicator.
internal class WeakPlayerListener(playerView: MediaPlayerBaseView) : MediaPlayer.Listener {

    private val viewRef = WeakReference(playerView)

    override fun onCues(cueGroup: CueGroup) {
        viewRef.get()?.let { playerView ->
            playerView.subtitleView.displayCues(cueGroup.cues)
        }
    }

    override fun onRenderedFirstFrame() {
        viewRef.get()?.let { playerView ->
            val player = playerView.player ?: return
            // A new single-thread executor is created for each first frame. shutdown in finally
            // still lets the submitted task run, then the thread ends.
            val executor = Executors.newSingleThreadExecutor()
            try {
                executor.execute {
                    scheduleSecureFlag(player, playerView)
                }
            } finally {
                executor.shutdown()
            }
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        viewRef.get()?.let { playerView ->
            val activity = playerView.context.activity()
            val player = playerView.player

            // The size is read from the player, not from the callback argument. A zero width or
            // height is skipped, so no Rational is built from an empty size.
            if (activity != null && player != null && player.videoSize.width > 0 && player.videoSize.height > 0) {
                // Params are updated only on API 26 or later and only while the activity is
                // already in picture-in-picture mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode) {
                    val builder = PictureInPictureParams.Builder()
                    val rational = Rational(player.videoSize.width, player.videoSize.height)
                    // Only ratios within these bounds are set. For example, 1920x1080 gives about
                    // 1.78 and is set, while 3000x1000 gives 3.0 and is left unset, so the params
                    // are built without a ratio.
                    if (rational.toFloat() <= 2.39 && rational.toFloat() >= 0.41841004184100417) {
                        builder.setAspectRatio(rational)
                    }
                    activity.setPictureInPictureParams(builder.build())
                }
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val playerView = viewRef.get()
        // If the view, activity or window is missing, the keep-screen-on flag is left as it was.
        val activity = playerView?.context?.activity()
        val window = activity?.window
        if (playerView != null && activity != null && window != null) {
            if (isPlaying) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    override fun onScrubStart(position: Duration) {
        viewRef.get()?.let { playerView ->
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        }
    }

    override fun onScrubMove(position: Duration) { }

    override fun onScrubStop(position: Duration) {
        viewRef.get()?.let { playerView ->
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
        }
    }

    companion object {
        @JvmStatic
        private fun scheduleSecureFlag(player: MediaPlayer, playerView: MediaPlayerBaseView) {
            // The capture setting is read on the executor thread. The window change is posted to
            // the main looper because window flags are changed from the UI thread.
            val isCaptureAllowed = player.isCaptureAllowed()
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                applySecureFlag(isCaptureAllowed, playerView)
            }
        }

        @JvmStatic
        private fun applySecureFlag(isCaptureAllowed: Boolean, playerView: MediaPlayerBaseView) {
            // When capture is not allowed, FLAG_SECURE is added to the activity window. If the
            // context has no activity or window, nothing changes.
            if (isCaptureAllowed) {
                // note: this also clears a FLAG_SECURE that was set on the window elsewhere
                playerView.context.activity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                playerView.context.activity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}
