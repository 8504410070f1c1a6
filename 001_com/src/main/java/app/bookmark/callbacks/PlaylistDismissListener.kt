/*
 * Ties a playlist dialog to the player's media item transitions through a weak reference, so a
 * registered listener does not keep the dialog alive.
 */
package app.bookmark.callbacks

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.dialog.PlaylistDialogFragment
import java.lang.ref.WeakReference

/**
 * Repopulates the playlist items when the current media item changes.
 */
class PlaylistDismissListener(fragment: PlaylistDialogFragment) : Player.Listener {
    private val fragmentRef: WeakReference<PlaylistDialogFragment>

    init {
        fragmentRef = WeakReference(fragment)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val fragment = fragmentRef.get()
        // A dialog that has already been collected makes the transition a no-op.
        if (fragment != null) fragment.populateItems()
    }
}
