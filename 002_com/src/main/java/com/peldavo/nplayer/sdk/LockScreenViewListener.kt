/*
 * Relays clicks and control-state updates to a lock screen view. The view is held only weakly, so
 * this listener does not keep it alive, and every callback does nothing once the view is gone. Any
 * click resets auto-hide, and a click on the unlock button also unlocks the screen. Progress,
 * duration and ad-group updates are copied onto the view's progress bar.
 */
package com.peldavo.nplayer.sdk

import android.view.View
import java.lang.ref.WeakReference

internal class LockScreenViewListener(
    lockScreenView: MediaPlayerLockScreenView,
) : View.OnClickListener, MediaPlayerControlUiState.Listener {
    private val lockScreenViewRef = WeakReference(lockScreenView)

    override fun onClick(view: View?) {
        val lockScreenView = lockScreenViewRef.get()
        if (lockScreenView != null) {
            lockScreenView.resetAutoHideControl()
            // A click on any other view only resets auto-hide.
            when (view) {
                lockScreenView.unlockButton -> lockScreenView.unlockScreen()
            }
        }
    }

    override fun onProgressChange(position: Long, bufferedPosition: Long) {
        lockScreenViewRef.get()?.let {
            it.progressBar.setPosition(position)
            it.progressBar.setBufferedPosition(bufferedPosition)
        }
    }

    override fun onDurationChange(duration: Long) {
        lockScreenViewRef.get()?.let {
            it.progressBar.setDuration(duration)
        }
    }

    override fun onAdGroupTimesChange(adGroupTimesMs: LongArray, playedAdGroups: BooleanArray, adGroupCount: Int) {
        lockScreenViewRef.get()?.let {
            it.progressBar.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupCount)
        }
    }
}
