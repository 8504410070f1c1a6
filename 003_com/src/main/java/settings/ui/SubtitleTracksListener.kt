/*
 * Refreshes a subtitle settings fragment's track list whenever the player reports changed tracks,
 * and does nothing once the weakly held fragment is gone.
 */
package settings.ui

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.peldavo.nplayer.sdk.settings.SubtitleMainFragment
import java.lang.ref.WeakReference

internal class SubtitleTracksListener(fragment: SubtitleMainFragment) : Player.Listener{
    val fragment : WeakReference<SubtitleMainFragment> = WeakReference(fragment)

    override fun onTracksChanged(tracks: Tracks) {
        fragment.get()?.run {
            refreshTracks()
        }

    }

}
