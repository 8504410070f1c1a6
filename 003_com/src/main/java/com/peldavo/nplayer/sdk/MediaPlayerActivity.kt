/*
 * Hosts one MediaPlayerFragment inside a Compose AndroidView container and passes it playback
 * parameters taken from the launching intent's large extras. onCreate builds the black full-screen
 * container, adds the fragment, then runs the current intent through onNewIntent, so the first
 * launch and later intents share one path. The default control and info view classes sit in static
 * fields on MediaPlayerView. The activity saves their class names and restores them after
 * recreation. Key presses go to the fragment's player view before default handling.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.annotation.OptIn
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.extensions.largeExtras
import com.peldavo.nplayer.sdk.extensions.screenOrientationLock

@OptIn(UnstableApi::class)
class MediaPlayerActivity : FragmentActivity() {
    companion object {
        @JvmStatic
        fun setDefaultControlViewClass(controlViewClass: Class<out MediaPlayerControlView>) {
            // Stored in a static field rather than on this activity, so the choice outlives the
            // activity instance and is what onSaveInstanceState records.
            MediaPlayerView.defaultControlViewClass = controlViewClass
        }

        @JvmStatic
        fun setDefaultInfoViewClass(infoViewClass: Class<out MediaPlayerInfoView>) {
            MediaPlayerView.defaultInfoViewClass = infoViewClass
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // False asks for light-coloured bar icons, which stay visible over the black container
        // drawn edge to edge.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = false

        setContent {
            AndroidView(factory = { context: Context ->
                // Create a FrameLayout to contain the MediaPlayerFragment
                val containerView = FrameLayout(context)

                containerView.id = R.id.media_player_fragment_container_id
                containerView.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
                containerView.setBackgroundColor(Color.BLACK)

                // Add MediaPlayerFragment to the layout
                if (supportFragmentManager.findFragmentById(R.id.media_player_fragment_container_id) == null) {
                    // Runs only when the container holds no fragment, so a recreated activity
                    // whose fragment was restored does not get a second one.
                    // commitAllowingStateLoss avoids an exception if state has already been saved.
                    supportFragmentManager.beginTransaction()
                        .setReorderingAllowed(true)
                        .add(containerView, MediaPlayerFragment(), null)
                        .commitAllowingStateLoss()
                }
                onNewIntent(intent)

                containerView
            })
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intents without large extras leave both the loaded parameters and the requested
        // orientation unchanged.
        intent.largeExtras?.let {
            // Delivered as a fragment result rather than a direct call, so the fragment receives
            // them once it registers for that result key.
            supportFragmentManager.load(MediaPlayerBaseFragment.Parameters.fromBundle(it))
            requestedOrientation = when (it.screenOrientationLock) {
                MediaPlayerActivityConfiguration.ScreenOrientationLock.Portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                MediaPlayerActivityConfiguration.ScreenOrientationLock.Landscape -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                // Off does not unlock to unspecified but follows the device sensor.
                MediaPlayerActivityConfiguration.ScreenOrientationLock.Off -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Missing keys keep the current defaults. A saved name is resolved back into a class and
        // cast to the expected base type.
        savedInstanceState.getString("ControlViewClassName")?.let {
            setDefaultControlViewClass(Class.forName(it) as Class<out MediaPlayerControlView>)
        }
        savedInstanceState.getString("InfoViewClassName")?.let {
            setDefaultInfoViewClass(Class.forName(it) as Class<out MediaPlayerInfoView>)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Names rather than Class objects, because a Bundle can only hold the string.
        outState.putString("ControlViewClassName", MediaPlayerView.defaultControlViewClass.name)
        outState.putString("InfoViewClassName", MediaPlayerView.defaultInfoViewClass.name)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The safe cast yields null for any other fragment, and the key then falls through to
        // default handling.
        val mediaPlayerFragment = supportFragmentManager.findFragmentById(R.id.media_player_fragment_container_id) as? MediaPlayerBaseFragment
        if (mediaPlayerFragment?.playerView?.onKeyDown(keyCode, event) == true) {
            return true
        }

        return super.onKeyDown(keyCode, event)
    }
}
