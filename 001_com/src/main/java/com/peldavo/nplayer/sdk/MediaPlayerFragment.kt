/*
 * Player fragment that keeps a FragmentErrorListener attached to its player from creation until
 * onDestroy. When a rooted device or app player is detected, it shows a dialog, and both OK and
 * cancel finish the host activity.
 */
package com.peldavo.nplayer.sdk

import android.app.AlertDialog

class MediaPlayerFragment : MediaPlayerBaseFragment() {

    private val playerListener = FragmentErrorListener(this)

    override fun onPlayerCreated(player: MediaPlayer) {
        player.addListener(this.playerListener)
    }

    override fun onDestroy() {
        // The player may already be null here. The listener is removed before the base class runs
        // its own teardown.
        this.player?.removeListener(this.playerListener)
        super.onDestroy()
    }

    override fun onDeviceRootedOrAppPlayerDetected() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.device_rooted_or_app_player_detected)
            .setPositiveButton(R.string.ok) { _, _ ->
                requireActivity().finish()
            }
            .setOnCancelListener { _ ->
                requireActivity().finish()
            }
            .create()
            .show()
    }
}
