/*
 * Closes the host activity when playback in the player fragment finishes or fails. When playback
 * ends, it finishes the activity at once. On an error, it first shows the error message in a
 * dialog, and closing that dialog finishes the activity. Both callbacks do nothing once the
 * fragment is no longer added.
 */
package com.peldavo.nplayer.sdk

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.media3.common.PlaybackException

class MediaPlayerFragmentListener(
    private val fragment: MediaPlayerFragment,
) : MediaPlayer.Listener {

    private companion object {

        /**
         * The dialog and button arguments are unused, so the Close button and a cancel both end
         * the activity the same way.
         */
        fun finishActivityOnDialogClose(
            fragment: MediaPlayerFragment,
            dialog: DialogInterface,
            which: Int,
        ) {
            fragment.activity?.finish()
        }

        fun finishActivityOnDialogCancel(fragment: MediaPlayerFragment, dialog: DialogInterface) {
            fragment.activity?.finish()
        }
    }

    // MediaPlayer.Listener

    override fun onEnded() {
        if (!fragment.isAdded) {
            return
        }
        fragment.activity?.finish()
    }

    override fun onError(error: PlaybackException) {
        if (!fragment.isAdded) {
            return
        }
        // If the fragment has no context, no dialog is shown and the activity stays open.
        AlertDialog
            .Builder(fragment.context ?: return)
            .setMessage(error.message)
            .setPositiveButton("Close") {
                    dialog, which ->
                finishActivityOnDialogClose(fragment, dialog, which)
            }
            .setOnCancelListener {
                    dialog ->
                finishActivityOnDialogCancel(fragment, dialog)
            }
            .create()
            .show()
    }
}
