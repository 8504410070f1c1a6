/*
 * Turns player end and error events into finishing the host activity. On end the activity finishes
 * at once. On error, a dialog shows the error message first, and either its Close button or
 * cancelling the dialog finishes the activity.
 */
package com.peldavo.nplayer.sdk

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.media3.common.PlaybackException

class FragmentErrorListener(private val fragment: MediaPlayerFragment) : MediaPlayer.Listener {
    override fun onEnded() {
        // requireActivity throws if the fragment is not attached when this callback runs.
        fragment.requireActivity().finish()
    }

    override fun onError(error: PlaybackException) {
        AlertDialog.Builder(fragment.requireContext())
            .setMessage(error.message)
            .setPositiveButton("Close") { dialog, _ ->
                onCloseDialogClick(dialog)
            }
            .setOnCancelListener { dialog ->
                onDialogCancel(dialog)
            }.create().show()
    }

    private fun onCloseDialogClick(dialog: DialogInterface) {
        fragment.requireActivity().finish()
    }

    private fun onDialogCancel(dialog: DialogInterface) {
        fragment.requireActivity().finish()
    }

}
