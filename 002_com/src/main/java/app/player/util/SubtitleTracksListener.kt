/*
 * Player listener that rebuilds the subtitle fragment's track list whenever the tracks change, and
 * is a no-op once that fragment has been collected.
 */
package app.player.util

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.peldavo.nplayer.sdk.settings.SubtitleMainFragment
import java.lang.ref.WeakReference

class SubtitleTracksListener(fragment: SubtitleMainFragment) : Player.Listener {

    private val fragmentRef = WeakReference(fragment)

    override fun onTracksChanged(tracks: Tracks) {
        fragmentRef.get()?.rebuildTrackList()
    }

}
