/*
 * Turns an entered name into a call that creates a bookmark at the millisecond position captured
 * when this callback was built.
 */
package app.bookmark.callbacks

import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment

internal class NewBookmarkCallback(
    private val fragment: BookmarkDialogFragment,
    private val positionMs: Long
) : Function1<String, Unit> {
    override fun invoke(newName: String) {
        this.fragment.newBookmark(this.positionMs, newName)
    }
}
