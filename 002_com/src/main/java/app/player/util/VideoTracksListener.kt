/*
 * Player listener that refreshes the video settings fragment's track info on each tracks change,
 * holding that fragment only weakly.
 */
package app.player.util

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.peldavo.nplayer.sdk.settings.VideoMainFragment
import java.lang.ref.WeakReference

class VideoTracksListener(fragment: VideoMainFragment) : Player.Listener {

    private val fragmentRef = WeakReference(fragment)

    override fun onTracksChanged(tracks: Tracks) {
        fragmentRef.get()?.refreshTrackInfo()
    }

}
