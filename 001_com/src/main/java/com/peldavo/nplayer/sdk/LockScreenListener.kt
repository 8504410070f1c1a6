/*
 * Forwards unlock button clicks to the lock screen view, and sends progress, duration and ad-group
 * updates to its progress bar. The view is held weakly, so callbacks that arrive after it is
 * collected do nothing. Unlike the classic controls listener, progress updates here are applied
 * without any visibility or touch checks.
 */
package com.peldavo.nplayer.sdk

import android.view.View
import java.lang.ref.WeakReference

class LockScreenListener(lockScreenView: MediaPlayerLockScreenView) : View.OnClickListener, MediaPlayerControlUiState.Listener {
    private val lockScreenViewRef: WeakReference<MediaPlayerLockScreenView> = WeakReference(lockScreenView)

    override fun onClick(view: View?) {
        val lockScreenView = lockScreenViewRef.get() ?: return
        // Auto-hide is reset on every click, even when the view is not the unlock button.
        lockScreenView.resetAutoHideControl()
        when (view) {
            lockScreenView.unlockButton -> {
                lockScreenView.unlockScreen()
            }
        }
    }

    override fun onProgressChange(position: Long, bufferedPosition: Long) {
        lockScreenViewRef.get()?.run {
            progressBar.setPosition(position)
            progressBar.setBufferedPosition(bufferedPosition)
        }
    }

    override fun onDurationChange(duration: Long) {
        lockScreenViewRef.get()?.run {
            progressBar.setDuration(duration)
        }
    }

    override fun onAdGroupTimesChange(
        adGroupTimesMs: LongArray,
        playedAdGroups: BooleanArray,
        adGroupCount: Int
    ) {
        lockScreenViewRef.get()?.run {
            progressBar.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupCount)
        }
    }
}
