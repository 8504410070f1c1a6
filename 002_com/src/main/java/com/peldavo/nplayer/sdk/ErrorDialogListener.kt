package com.peldavo.nplayer.sdk

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.media3.common.PlaybackException
import java.lang.ref.WeakReference

/**
 * An [EventListener] that handles player errors.
 *
 * When a player error occurs, this listener displays an error dialog that finishes the activity
 * when closed or cancelled.
 *
 * @property activity Reference to the [MediaPlayerActivity] to display errors for.
 */
 internal class ErrorDialogListener(activity: MediaPlayerActivity) : EventListener
{
    companion object
    {
        fun finishOnButton(activity: MediaPlayerActivity, dialogInterface: DialogInterface, btnNumber: Int)
        {
            activity.finish()
        }

        fun finishOnCancel(activity: MediaPlayerActivity, dialogInterface: DialogInterface)
        {
            activity.finish()
        }
    }

    // Held weakly so a late player error does not keep a destroyed activity alive; if it is gone,
    // no dialog is shown.
    private val activityRef: WeakReference<MediaPlayerActivity> = WeakReference(activity)

    override fun onError(error: PlaybackException)
    {
        val activity = activityRef.get()
        activity?.let { safeActivity ->
            AlertDialog.Builder(activity)
                .setMessage(error.message)
                .setPositiveButton("Close") { dialogInterface, btnNumber -> finishOnButton(safeActivity, dialogInterface, btnNumber) }
                .setOnCancelListener { dialogInterface -> finishOnCancel(safeActivity, dialogInterface) }
                .create()
                .show()
        }

    }

}
