package com.peldavo.nplayer.sdk

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Creates the view container for the MediaPlayerView in MediaPlayerActivity.
 *
 * This factory creates a FrameLayout that fills the screen and adds the
 * MediaPlayerView as a child view.
 *
 * @property playerView The [MediaPlayerView] to be wrapped in the container.
 */
internal class PlayerViewContainerFactory(val playerView: MediaPlayerView) : (Context) -> FrameLayout
{
    override fun invoke(context: Context): FrameLayout
    {
        return FrameLayout(context).apply {
            // The container fills its parent; Gravity.CENTER takes effect only inside a parent
            // that honours FrameLayout gravity.
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)
            // The same playerView is added on each call; a view can have only one parent, so a
            // second call throws unless it was removed first.
            addView(playerView)
        }
    }
}
