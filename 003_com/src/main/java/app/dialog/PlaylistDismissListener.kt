/*
 * Refreshes the playlist dialog's contents each time the player moves to another media item; the
 * weak reference keeps this listener from holding the fragment alive.
 */
package app.dialog

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.dialog.PlaylistDialogFragment
import java.lang.ref.WeakReference

class PlaylistDismissListener(outer: PlaylistDialogFragment) : Player.Listener{
    private val fragmentRef = WeakReference(outer)

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        fragmentRef.get()?.populatePlaylist()
    }
}
