/*
 * Binds a bookmark index into a name callback that renames that bookmark in the dialog fragment.
 */
package app.dialog

import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment

class UpdateBookmarkNameFunction(
    val fragment: BookmarkDialogFragment,
    val index: Int
) : (String) -> Unit {
    override fun invoke(name: String) {
        fragment.updateBookmarkName(index, name)
    }
}
