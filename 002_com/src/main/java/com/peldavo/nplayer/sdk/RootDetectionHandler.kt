package com.peldavo.nplayer.sdk

import android.app.AlertDialog

/**
 * Handles the result of the guard check for the MediaPlayerActivity.
 *
 * This class stops playback and displays an error dialog if the check reports a rooted device
 * or a detected app player. In that case, it:
 * - Stops the media player
 * - Clears all media items
 * - Shows a dialog with the detection message
 * - Closes the activity when the user taps OK or cancels the dialog
 *
 * @property activity The [MediaPlayerActivity] to display the dialog and handle activity lifecycle.
 * @property player The [MediaPlayer] to stop playback on.
 */
internal class RootDetectionHandler(val activity: MediaPlayerActivity, val player: MediaPlayer) : (Boolean) -> Unit
{
    override fun invoke(rooted: Boolean)
    {
        // A false result does nothing and playback continues.
        if(rooted)
        {
            // Playback stops and the queue is cleared before the dialog appears, so nothing keeps
            // playing behind it.
            player.stop()
            player.clearMediaItems()
            AlertDialog.Builder(activity)
                       .setMessage(R.string.device_rooted_or_app_player_detected)
                       .setPositiveButton(R.string.ok, { _, _ -> activity.finish() })
                       .setOnCancelListener { _ -> activity.finish() }
                       .create()
                       .show()
        }
    }
}
