/*
 * Player listener that refreshes the audio settings fragment's track info whenever the tracks
 * change, and does nothing once that fragment has been collected.
 */
package app.player.util

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.peldavo.nplayer.sdk.settings.AudioMainFragment
import java.lang.ref.WeakReference

class AudioTracksListener(fragment: AudioMainFragment) : Player.Listener {

    private val fragmentRef = WeakReference(fragment)

    override fun onTracksChanged(tracks: Tracks) {
        fragmentRef.get()?.refreshTrackInfo()
    }

}
