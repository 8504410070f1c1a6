/*
 * Full-screen edge-to-edge activity that hosts a MediaPlayerView and drives a MediaPlayer which it
 * does not create itself but obtains through getMediaPlayer. Intents delivered to the existing
 * activity replace its configuration and reload the player. Lifecycle callbacks pause, stop and
 * release it. While in picture-in-picture, a broadcast receiver turns PLAY, PAUSE and seek actions
 * into player calls. Key presses are forwarded to the view with a debounced key-up, and the view's
 * default control and info classes are saved and restored across recreation.
 */
package com.peldavo.nplayer.sdk

import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.compose.setContent
import androidx.annotation.OptIn
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.peldavo.nplayer.sdk.extensions.getMediaPlayer
import com.peldavo.nplayer.sdk.extensions.hasVideo
import com.peldavo.nplayer.sdk.extensions.pictureInPictureActions
import java.time.Duration

@OptIn(UnstableApi::class)
class MediaPlayerActivity : FragmentActivity() {
    /**
     * Error listener that the mediaPlayer setter moves from the old player to the new one.
     */
    private val playerListener = ErrorDialogListener(this)
    /**
     * Non-null exactly while a delayed key-up is scheduled; onKeyDown uses this to tell a first
     * press from a repeat.
     */
    private var pendingKeyUp: Runnable? = null

    /**
     * The setter detaches the listener from the previous player before attaching it to the new
     * one, so it sits on at most one player; assigning null only detaches.
     */
    private var mediaPlayer: MediaPlayer? = null
        set(value) {
            field?.removeEventListener(playerListener)
            field = value
            value?.addEventListener(playerListener)
        }
    private var playerView: MediaPlayerView? = null
    /**
     * Starts as the default and is replaced in onNewIntent; onPause reads it to decide whether to
     * pause.
     */
    private var configuration = MediaPlayerActivityConfiguration.defaultConfiguration

    /**
     * Registered only while the activity is in picture-in-picture mode, and unregistered when it
     * leaves that mode.
     */
    private val pictureInPictureReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts that arrive before a player has been assigned are ignored.
            val mediaPlayer = mediaPlayer ?: return
            val intentAction = intent?.action ?: return
            when (intentAction) {
                "PLAY" -> {
                    mediaPlayer.play()
                    // After play or pause the picture-in-picture params are rebuilt, so the
                    // window's actions are recomputed from the player's new state.
                    this@MediaPlayerActivity.mediaPlayer?.let {
                        val params =
                                PictureInPictureParams.Builder()
                                        .setActions(
                                                it.pictureInPictureActions(this@MediaPlayerActivity)
                                        )
                                        .build()
                        setPictureInPictureParams(params)
                    }
                }
                "PAUSE" -> {
                    mediaPlayer.pause()
                    this@MediaPlayerActivity.mediaPlayer?.let {
                        val params =
                                PictureInPictureParams.Builder()
                                        .setActions(
                                                it.pictureInPictureActions(this@MediaPlayerActivity)
                                        )
                                        .build()
                        setPictureInPictureParams(params)
                    }
                }
                "SEEK_BACK" -> {
                    // Both seek actions step a fixed 10 seconds.
                    mediaPlayer.seekBack(Duration.ofSeconds(10))
                }
                "SEEK_FORWARD" -> {
                    mediaPlayer.seekForward(Duration.ofSeconds(10))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Orientation follows the sensor by default; onNewIntent may later lock it from the
        // configuration.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        // Content is drawn behind transparent system bars; on API 28 and later it also extends
        // into short-edge display cutouts.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window?.statusBarColor = Color.TRANSPARENT
        window?.navigationBarColor = Color.TRANSPARENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        val mediaPlayerView =
                MediaPlayerView(this@MediaPlayerActivity).apply {
                    setBackgroundColor(Color.BLACK)
                    layoutParams =
                            FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                            )
                    // Any visibility other than VISIBLE, such as GONE or INVISIBLE, hides the
                    // system bars, so they show only together with the controller.
                    controllerVisibilityListener =
                            PlayerView.ControllerVisibilityListener {
                                when (it) {
                                    View.VISIBLE -> window?.showSystemUi()
                                    else -> window?.hideSystemUi()
                                }
                            }
                }

        playerView = mediaPlayerView

        // mediaPlayer is not assigned in this method; while it stays null, the receiver,
        // onNewIntent and onPause skip their player work.
        getMediaPlayer(PlayerSetupHandler(mediaPlayerView, this))

        setContent { ComposeContent(mediaPlayerView) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // An intent flagged backFromNotification leaves both the configuration and the current
        // playback untouched.
        if (intent.getBooleanExtra("backFromNotification", false)) return

        // The configuration is stored before the player check, so a new configuration is kept for
        // onPause even when no player exists yet.
        configuration = intent.configuration

        val player = mediaPlayer ?: return

        // The new items are set, the player moves to the default position of the start index, the
        // settings are applied, and prepare() runs only once all of them are in place.
        player.setMediaItems(intent.mediaItems)
        player.seekToDefaultPosition(intent.startIndex)
        player.defaultPlaybackRate = configuration.defaultPlaybackRate
        player.seekBackIncrement = configuration.seekBackwardIncrement
        player.seekForwardIncrement = configuration.seekForwardIncrement
        player.allowsCellularAccess = configuration.allowsCellularAccess
        player.prepare()

        playerView?.onChangeConfiguration(configuration = configuration)

        // Off goes back to the sensor orientation set in onCreate.
        requestedOrientation =
                when (configuration.screenOrientationLock) {
                    MediaPlayerActivityConfiguration.ScreenOrientationLock.Portrait ->
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    MediaPlayerActivityConfiguration.ScreenOrientationLock.Landscape ->
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    MediaPlayerActivityConfiguration.ScreenOrientationLock.Off ->
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A missing key yields null and is skipped; a stored name that no longer resolves makes
        // Class.forName throw ClassNotFoundException.
        savedInstanceState.getString("ControlViewClassName")?.let {
            setDefaultControlViewClass(
                    Class.forName(it) as Class<out MediaPlayerControlView>,
            )
        }
        savedInstanceState.getString("InfoViewClassName")?.let {
            setDefaultInfoViewClass(
                    Class.forName(it) as Class<out MediaPlayerInfoView>,
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the names of the current defaults, which are held statically on MediaPlayerView,
        // so onRestoreInstanceState can reinstall them.
        outState.putString(
                "ControlViewClassName",
                MediaPlayerView.getDefaultControlViewClass().name,
        )
        outState.putString(
                "InfoViewClassName",
                MediaPlayerView.getDefaultInfoViewClass().name,
        )
    }

    override fun onPause() {
        super.onPause()

        val mediaPlayer = mediaPlayer

        // Below API 26 the picture-in-picture check is skipped and the first condition always
        // holds. Pausing therefore happens only outside picture-in-picture, with background
        // playback disallowed and media that has video. An audio-only stream, for example, keeps
        // playing.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isInPictureInPictureMode) &&
                        !configuration.allowsBackgroundPlayback &&
                        mediaPlayer != null &&
                        mediaPlayer.hasVideo
        ) {
            mediaPlayer.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The player is stopped and emptied first, then the view is released, and the player
        // itself is released last.
        mediaPlayer?.stop()
        mediaPlayer?.clearMediaItems()

        playerView?.release()

        mediaPlayer?.release()
    }

    // Key-down goes to the view only once; repeated presses just restart the delayed key-up.
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Because removeCallbacks returns Unit, the elvis branch runs only when no key-up is
        // pending. With repeats every 50 ms, only the first down reaches the view, and each repeat
        // pushes the key-up back, so the view sees it 100 ms after the last down.
        playerView?.let { view ->
            pendingKeyUp?.let { view.removeCallbacks(it) }
                    ?: view.onKeyDown(keyCode, event)

            pendingKeyUp = Runnable { dispatchDelayedKeyUp(view, keyCode, event) }
            view.postDelayed(pendingKeyUp, 100)
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Clearing the field lets the next key-down be forwarded to the view again.
     */
    private fun dispatchDelayedKeyUp(view: MediaPlayerView, keyCode: Int, event: KeyEvent?) {
        view.onKeyUp(keyCode, event)
        pendingKeyUp = null
    }

    @SuppressLint("NewApi")
    override fun onPictureInPictureModeChanged(
            isInPictureInPictureMode: Boolean,
            newConfig: Configuration,
    ) {
        // A mode change that arrives while the activity is only CREATED, meaning it is already
        // stopped, finishes the activity instead of leaving it in the background.
        if (lifecycle.currentState == Lifecycle.State.CREATED) {
            finish()
        }

        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        if (isInPictureInPictureMode) {
            val intentFilter =
                    IntentFilter().apply {
                        addAction("SEEK_BACK")
                        addAction("PAUSE")
                        addAction("PLAY")
                        addAction("SEEK_FORWARD")
                    }

            intentFilter.let {
                // RECEIVER_EXPORTED lets broadcasts carrying these actions from outside the app
                // reach the receiver.
                ContextCompat.registerReceiver(
                        this,
                        pictureInPictureReceiver,
                        it,
                        ContextCompat.RECEIVER_EXPORTED,
                )
            }
        } else {
            // Expects an earlier entry to have registered the receiver; unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            unregisterReceiver(pictureInPictureReceiver)
        }
    }

    /**
     * Static forwarders to MediaPlayerView's defaults, which also determine what
     * onSaveInstanceState records.
     */
    companion object {
        @JvmStatic
        fun setDefaultControlViewClass(controlViewClass: Class<out MediaPlayerControlView>) =
                MediaPlayerView.setDefaultControlViewClass(controlViewClass)

        @JvmStatic
        fun setDefaultInfoViewClass(infoViewClass: Class<out MediaPlayerInfoView>) =
                MediaPlayerView.setDefaultInfoViewClass(infoViewClass)
    }
}
