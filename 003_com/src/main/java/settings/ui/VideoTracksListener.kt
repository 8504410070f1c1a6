/*
 * Refreshes a video settings fragment's track info when the player's tracks change. The fragment
 * is held weakly and skipped once it has been collected.
 */
package settings.ui

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.peldavo.nplayer.sdk.settings.VideoMainFragment
import java.lang.ref.WeakReference

internal class VideoTracksListener(fragment: VideoMainFragment) : Player.Listener{
    val fragment : WeakReference<VideoMainFragment> = WeakReference(fragment)

    override fun onTracksChanged(tracks: Tracks) {
        fragment.get()?.run {
            refreshTrackInfo()
        }
    }

}
