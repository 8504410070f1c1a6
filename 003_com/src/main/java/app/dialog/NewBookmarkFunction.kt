/*
 * Binds a playback position into a name callback that creates a named bookmark there in the
 * dialog.
 */
package app.dialog

import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment

class NewBookmarkFunction(
    val fragment: BookmarkDialogFragment,
    val position: Long
) : (String) -> Unit {
    override fun invoke(name: String) {
        fragment.newBookmark(position, name)
    }
}
