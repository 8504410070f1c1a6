/*
 * Callback that stores a bookmark result on the fragment, using null on failure, and only then
 * refreshes its list.
 */
package app.dialogs

import com.peldavo.nplayer.sdk.Bookmark
import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment

class BookmarkResultHandler(
    private val fragment: BookmarkDialogFragment,
) : (Result<Bookmark?>) -> Unit {
    override fun invoke(value: Result<Bookmark?>) {
        fragment.bookmark = value.getOrNull()
        fragment.refreshList()
    }
}
