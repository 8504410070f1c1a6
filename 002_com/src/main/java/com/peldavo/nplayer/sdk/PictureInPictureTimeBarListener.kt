/*
 * Copies control-state updates onto the progress bar of a picture-in-picture time bar container.
 * The container is held weakly, so this listener does not keep it alive, and each callback does
 * nothing once it is gone. Positions and durations arrive as Long values, and ad-group times pass
 * through unchanged.
 */
package com.peldavo.nplayer.sdk

import java.lang.ref.WeakReference

internal class PictureInPictureTimeBarListener(
    pictureInPictureView: MediaPlayerPictureInPictureTimeBarContainer,
) : MediaPlayerControlUiState.Listener {
    private val containerRef = WeakReference(pictureInPictureView)

    override fun onProgressChange(position: Long, bufferedPosition: Long) {
        containerRef.get()?.let {
            it.progressBar.setPosition(position)
            it.progressBar.setBufferedPosition(bufferedPosition)
        }
    }

    override fun onDurationChange(duration: Long) {
        containerRef.get()?.let {
            it.progressBar.setDuration(duration)
        }
    }

    override fun onAdGroupTimesChange(adGroupTimesMs: LongArray, playedAdGroups: BooleanArray, adGroupCount: Int) {
        containerRef.get()?.let {
            it.progressBar.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupCount)
        }
    }
}
