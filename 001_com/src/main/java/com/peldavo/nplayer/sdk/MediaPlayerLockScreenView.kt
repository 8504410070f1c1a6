/*
 * Shows a locked control screen that has only an unlock button and a disabled progress bar. The
 * inflated layout supplies both views. One LockScreenListener receives unlock clicks and control
 * UI state updates. The UI state is bound to the player in onCreate, and this view's window attach
 * and detach callbacks are forwarded to it.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
class MediaPlayerLockScreenView(context: Context) : MediaPlayerControlView(context) {

    private val uiState = MediaPlayerControlUiState(context)
    private val listener = LockScreenListener(this)
    internal val unlockButton: ImageView
    internal val progressBar: TimeBar

    init {
        setFitsSystemWindows(false)
        LayoutInflater.from(context).inflate(R.layout.lock_screen_view, this, true)

        // The inflated layout must provide the lock screen root
        requireNotNull(findViewById<FrameLayout>(R.id.lock_screen))

        unlockButton = requireNotNull(findViewById<ImageView>(R.id.button_unlock)).also {
            it.setOnClickListener(listener)
        }
        progressBar = requireNotNull(findViewById<TimeBar>(R.id.controls_progress)).also {
            it.isEnabled = false
        }

        uiState.addListener(listener)
    }

    /**
     * Binding happens here because MediaPlayerView.setControlView calls onCreate only after it has
     * called setPlayer.
     */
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

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The repeat range is copied only when the layout bounds change, not on every layout pass.
        if (changed) {
            progressBar.repeatRange = mediaPlayer.repeatRange
        }
    }
}
