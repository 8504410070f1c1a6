/*
 * Callback that turns an entered name into a new bookmark at the position captured when it was
 * built.
 */
package app.dialogs

import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment

class BookmarkCreator(
    private val fragment: BookmarkDialogFragment,
    private val position: Long,
) : (String) -> Unit {
    override fun invoke(value: String) {
        fragment.newBookmark(position, value)
    }
}
