/*
 * Lock-screen overlay for the player controls. It inflates a layout with an unlock button and a
 * progress bar that only displays progress, and keeps a MediaPlayerControlUiState whose isLocked
 * flag drives what is shown. Tapping unlock disables the button and clears isLocked. The
 * listener's onIsLockedChanged then swaps the controller between its normal and lock-screen views
 * and re-enables the button. The ui state is bound to mediaPlayer in onCreate and follows the
 * view's window attach and detach.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
class MediaPlayerLockScreenView(context: Context) : MediaPlayerControlView(context) {

    inner class LockScreenViewListener : View.OnClickListener, MediaPlayerControlUiState.Listener {
        override fun onClick(v: View) {
            if (v == unlockButton) {
                // A disabled view gets no further clicks, so repeat taps are ignored until
                // onIsLockedChanged turns the button back on.
                v.isEnabled = false
                uiState.isLocked = false
            }
        }

        override fun onIsLockedChanged(isLocked: Boolean) {
            // When no controller is set, this returns before the button is re-enabled.
            val controller = this@MediaPlayerLockScreenView.controller ?: return
            // The normal controls show only while unlocked, and the lock screen only while locked.
            controller.setVisibility(!isLocked)
            controller.setLockScreenVisibility(isLocked)
            unlockButton.isEnabled = true
        }
    }

    private val uiState = MediaPlayerControlUiState(context)

    private val unlockButton: ImageView
    private val progressBar: TimeBar

    init {
        val listener = LockScreenViewListener()

        LayoutInflater.from(context).inflate(R.layout.lock_screen_view, this, true)

        val lockScreen = requireNotNull(findViewById<FrameLayout>(R.id.lock_screen))

        unlockButton = requireNotNull(findViewById(R.id.button_unlock))
        unlockButton.setOnClickListener(listener)

        progressBar = requireNotNull(findViewById(R.id.controls_progress))
        // The bar only displays progress here and takes no seek input.
        progressBar.isEnabled = false

        uiState.addListener(listener)
    }

    override fun onCreate() {
        uiState.player = mediaPlayer
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        uiState.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        uiState.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed) {
            // The repeat range is copied from the player only when the layout bounds change.
            progressBar.repeatRange = mediaPlayer.repeatRange
        }
    }
}
