/*
 * Forwards Media3 track changes to an audio settings fragment. The fragment is held weakly, so
 * this listener alone does not keep it alive.
 */
package settings.ui

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.peldavo.nplayer.sdk.settings.AudioMainFragment
import java.lang.ref.WeakReference

internal class AudioTracksListener(fragment: AudioMainFragment) : Player.Listener{
    val fragment : WeakReference<AudioMainFragment> = WeakReference(fragment)

    override fun onTracksChanged(tracks: Tracks) {
        fragment.get()?.run {
            showSelectedTrack()
        }
    }
}
