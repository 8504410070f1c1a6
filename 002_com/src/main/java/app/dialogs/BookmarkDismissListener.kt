/*
 * Player listener that dismisses the bookmark dialog on every media item transition, holding the
 * fragment weakly so it can still be collected.
 */
package app.dialogs

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment
import java.lang.ref.WeakReference

class BookmarkDismissListener(fragment: BookmarkDialogFragment) : Player.Listener {

    private val fragmentRef = WeakReference(fragment)

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        fragmentRef.get()?.dismiss()
    }

}
