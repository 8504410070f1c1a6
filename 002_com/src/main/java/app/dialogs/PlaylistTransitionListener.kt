/*
 * Player listener that asks the playlist dialog to refresh its items on every media item
 * transition, holding the fragment weakly so the listener does not keep it alive.
 */
package app.dialogs

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.dialog.PlaylistDialogFragment
import java.lang.ref.WeakReference

class PlaylistTransitionListener(fragment: PlaylistDialogFragment) : Player.Listener {

    private val fragmentRef = WeakReference(fragment)

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        fragmentRef.get()?.refreshItems()
    }

}
