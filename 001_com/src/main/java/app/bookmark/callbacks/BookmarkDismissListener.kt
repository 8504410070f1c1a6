/*
 * Closes a bookmark dialog whenever the player moves to another media item, holding the dialog
 * only weakly so this listener does not keep it alive.
 */
package app.bookmark.callbacks

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment
import java.lang.ref.WeakReference

class BookmarkDismissListener(fragment: BookmarkDialogFragment) : Player.Listener {
    private val fragmentRef: WeakReference<BookmarkDialogFragment>

    init {
        fragmentRef = WeakReference(fragment)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val fragment = fragmentRef.get()
        // A dialog that has already been collected turns the transition into a no-op.
        if (fragment != null) fragment.dismiss()
    }
}
