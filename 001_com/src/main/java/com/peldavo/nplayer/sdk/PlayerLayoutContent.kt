/*
 * Embeds the native player in Compose. AndroidView's factory builds a full-screen black
 * FrameLayout, adds a MediaPlayerFragment into it through the activity's fragment manager, and
 * then replays the activity's current intent through onNewIntent. The factory runs when the view
 * is first created, not on every recomposition.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView

internal class PlayerLayoutContent(private val activity: MediaPlayerActivity) {
    @Composable
    fun Content() {
        AndroidView(
            factory = { context ->
                createPlayerLayout(activity, context)
            }
        )
    }

    companion object {
        private fun createPlayerLayout(activity: MediaPlayerActivity, context: Context): FrameLayout {
            val layout = FrameLayout(context).apply {
                id = R.id.media_player_fragment_container_id
                layoutParams =
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    )
                setBackgroundColor(Color.BLACK)
            }

            // The layout itself is the fragment's container, so it must carry the id set above.
            // commitAllowingStateLoss does not throw if the activity state is already saved, but
            // the add may then be lost on restore.
            activity.supportFragmentManager
                .beginTransaction()
                .setReorderingAllowed(true)
                .add(layout, MediaPlayerFragment(), null)
                .commitAllowingStateLoss()

            // A commit is scheduled rather than run at once, so the fragment may not be attached
            // yet when onNewIntent handles the intent.
            activity.onNewIntent(activity.intent)
            return layout
        }
    }
}
