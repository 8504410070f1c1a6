/*
 * Drives the locked-screen view. The only click it handles is the unlock button, and it mirrors
 * playback progress, duration and ad markers onto that view's time bar. The view is held weakly,
 * and each callback returns early once the view is gone. Unlike the classic controls, updates are
 * applied without checking whether the view is visible.
 */
package com.peldavo.nplayer.sdk

import android.view.View
import java.lang.ref.WeakReference

internal class MediaPlayerLockScreenListener(
    lockScreenView: MediaPlayerLockScreenView,
) : View.OnClickListener,
    MediaPlayerControlUiState.Listener {

    private val viewRef: WeakReference<MediaPlayerLockScreenView> = WeakReference(lockScreenView)

    // View.OnClickListener

    override fun onClick(v: View?) {
        val view = viewRef.get() ?: return
        // Any click restarts the auto-hide timer before the unlock button is checked.
        view.resetAutoHideControl()

        if (v == view.unlockButton) {
            view.unlockScreen()
        }
    }

    // MediaPlayerControlUiState.Listener

    override fun onProgressChange(currentPositionMs: Long, bufferedPositionMs: Long) {
        val view = viewRef.get() ?: return
        view.timeBar.setPosition(currentPositionMs)
        view.timeBar.setBufferedPosition(bufferedPositionMs)
    }

    override fun onDurationChange(durationMs: Long) {
        val view = viewRef.get() ?: return
        view.timeBar.setDuration(durationMs)
    }

    override fun onAdGroupTimesChange(adGroupTimesMs: LongArray, playedAdGroups: BooleanArray, adGroupCount: Int) {
        val view = viewRef.get() ?: return
        view.timeBar.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupCount)
    }
}
