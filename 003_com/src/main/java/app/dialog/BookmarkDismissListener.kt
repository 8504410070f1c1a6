/*
 * Closes the bookmark dialog whenever the player moves to another media item, holding the fragment
 * only weakly so it can still be collected.
 */
package app.dialog

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment
import java.lang.ref.WeakReference

class BookmarkDismissListener(outer: BookmarkDialogFragment) : Player.Listener{
    private val fragmentRef = WeakReference(outer)

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        fragmentRef.get()?.dismiss()
    }
}
