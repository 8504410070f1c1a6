/*
 * Adds an SDK listener to the player once it exists and removes it on destroy. When a rooted
 * device or app player is detected, it shows a dialog whose OK button or cancel finishes the host
 * activity.
 */
package com.peldavo.nplayer.sdk

import android.app.AlertDialog
import android.content.DialogInterface

class MediaPlayerFragment : MediaPlayerBaseFragment() {
    /**
     * One instance is held, so the object removed in onDestroy is the same one added in
     * onPlayerCreated.
     */
    val playerListener =
        MediaPlayerFragmentListener(this)

    override fun onPlayerCreated(player: MediaPlayer) {
        player.addListener(playerListener)
    }

    override fun onDestroy() {
        // The player may be null if it was never created. The listener is removed before the base
        // class tears down.
        player?.removeListener(playerListener)
        super.onDestroy()
    }

    override fun onDeviceRootedOrAppPlayerDetected() {
        // Shows nothing if the fragment is detached, or if context is null because of the elvis
        // return.
        if (!isAdded) return
        val alertDialogBuilder =
            context?.let{
                AlertDialog.Builder(it)
                    .setMessage(R.string.device_rooted_or_app_player_detected)
                    .setPositiveButton(R.string.ok, ::finishActivityOnClick)
                    .setOnCancelListener(::finishActivityOnCancel)
                    .create()
            } ?: return
        alertDialogBuilder.show()
    }

    /**
     * Both ways of dismissing the dialog finish the activity, so playback cannot go on after a
     * detection.
     */
    private fun finishActivityOnClick(dialog: DialogInterface, which: Int) {
        activity?.finish()
    }

    private fun finishActivityOnCancel(dialog: DialogInterface) {
        activity?.finish()
    }
}
