/*
 * Menu callback that puts the control view into picture-in-picture, then closes the menu dialog.
 */
package com.peldavo.nplayer.sdk

import com.peldavo.nplayer.sdk.dialog.MenuDialog

class PipMenuAction(private val controlView: MediaPlayerClassicControlView, private val menuDialog: MenuDialog) : () -> Unit {

    override fun invoke() {
        controlView.enterPictureInPicture()
        menuDialog.dismiss()
    }
}
