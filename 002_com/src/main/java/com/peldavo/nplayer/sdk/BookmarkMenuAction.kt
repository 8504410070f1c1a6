/*
 * Menu callback that opens a bookmark dialog for the control view's player through the hosting
 * activity's fragment manager, then dismisses the menu it was launched from.
 */
package com.peldavo.nplayer.sdk

import androidx.fragment.app.FragmentActivity
import com.peldavo.nplayer.sdk.dialog.BookmarkDialogFragment
import com.peldavo.nplayer.sdk.dialog.MenuDialog

class BookmarkMenuAction(private val controlView: MediaPlayerClassicControlView, private val menuDialog: MenuDialog) : () -> Unit {

    override fun invoke() {
        (controlView.context as FragmentActivity)
            .supportFragmentManager
            .let {
                BookmarkDialogFragment(controlView.mediaPlayer).show(it)
            }
        menuDialog.dismiss()
    }
}
