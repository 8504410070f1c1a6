/*
 * Hosts the player screen through Compose with PlayerLayoutContent and dark-background system
 * bars. The default control view class and info view class live on MediaPlayerView. This activity
 * saves them by class name and restores them after state loss. A new intent with extras is passed
 * to the fragment manager as parameters and sets the orientation lock. Key presses go first to the
 * player view of the fragment in the container.
 */
package com.peldavo.nplayer.sdk

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.annotation.OptIn
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.extensions.largeExtras
import com.peldavo.nplayer.sdk.extensions.screenOrientationLock

@OptIn(UnstableApi::class)
class MediaPlayerActivity : FragmentActivity() {
    /**
     * Both setters write MediaPlayerView's shared defaults, which onSaveInstanceState stores and
     * onRestoreInstanceState writes back.
     */
    companion object {
        @JvmStatic
        fun setDefaultControlViewClass(controlViewClass: Class<out MediaPlayerControlView>) {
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
        // Setting both flags to false requests light-coloured status and navigation bar icons, for
        // a dark background.
        WindowCompat.getInsetsController(
            window,
            window.decorView
        ).isAppearanceLightStatusBars = false
        WindowCompat.getInsetsController(
            window,
            window.decorView
        ).isAppearanceLightNavigationBars = false
        setContent {
            PlayerLayoutContent(this).Content()
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intents without large extras are ignored, so neither the parameters nor the orientation
        // change.
        val extras = intent.largeExtras
        if (extras != null) {
            supportFragmentManager.load(MediaPlayerBaseFragment.Parameters.fromBundle(extras))
            // The when covers all three lock values. Off maps to SCREEN_ORIENTATION_SENSOR, so the
            // screen follows the device rotation.
            requestedOrientation = when (extras.screenOrientationLock) {
                MediaPlayerActivityConfiguration.ScreenOrientationLock.Portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                MediaPlayerActivityConfiguration.ScreenOrientationLock.Landscape -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                MediaPlayerActivityConfiguration.ScreenOrientationLock.Off -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // The defaults are static fields, which are reset when the process is recreated, while the
        // saved bundle survives. Both are therefore restored from their class names here. A name
        // that can no longer be loaded makes Class.forName throw.
        val controlViewClassName = savedInstanceState.getString("ControlViewClassName")
        if (controlViewClassName != null) {
            val controlViewClass = Class.forName(controlViewClassName) as Class<out MediaPlayerControlView>
            setDefaultControlViewClass(controlViewClass)
        }
        val infoViewClassName = savedInstanceState.getString("InfoViewClassName")
        if (infoViewClassName != null) {
            val infoViewClass = Class.forName(infoViewClassName) as Class<out MediaPlayerInfoView>
            setDefaultInfoViewClass(infoViewClass)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("ControlViewClassName", MediaPlayerView.defaultControlViewClass.name)
        outState.putString("InfoViewClassName", MediaPlayerView.defaultInfoViewClass.name)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The key counts as handled only when the container holds a MediaPlayerBaseFragment whose
        // playerView exists and returns true. In every other case the default activity handling
        // runs.
        val fragment = supportFragmentManager.findFragmentById(R.id.media_player_fragment_container_id)
        val playerView = (fragment as? MediaPlayerBaseFragment)?.playerView
        val handled = fragment is MediaPlayerBaseFragment && playerView != null && playerView.onKeyDown(keyCode, event)
        return if (handled) true else super.onKeyDown(keyCode, event)
    }
}
