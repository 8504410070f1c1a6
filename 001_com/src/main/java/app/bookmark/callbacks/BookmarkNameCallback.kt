/*
 * Turns an entered name into a rename call for the bookmark at the position fixed when this
 * callback was built.
 */
package app.bookmark.callbacks

import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment

internal class BookmarkNameCallback(
    private val fragment: BookmarkDialogFragment,
    private val position: Int
) : Function1<String, Unit> {
    override fun invoke(newName: String) {
        this.fragment.updateBookmarkName(this.position, newName)
    }
}
