/*
 * Callback that renames the bookmark at the stored index to the entered text through the fragment.
 */
package app.dialogs

import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment

class BookmarkNameUpdater(
    private val fragment: BookmarkDialogFragment,
    private val bookmarkIndex: Int,
) : (String) -> Unit {
    override fun invoke(value: String) {
        fragment.updateBookmarkName(bookmarkIndex, value)
    }
}
