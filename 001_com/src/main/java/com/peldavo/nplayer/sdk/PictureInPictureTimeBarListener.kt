/*
 * Copies playback position, buffered position, duration and ad group markers from the control UI
 * state onto the picture-in-picture container's time bar, one setter call per callback.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.ui.DefaultTimeBar

import java.lang.ref.WeakReference

/**
 * Listener for the picture in picture timebar.
 */
internal class PictureInPictureTimeBarListener(container: MediaPlayerPictureInPictureTimeBarContainer) : MediaPlayerControlUiState.Listener {
    /**
     * Held weakly so this listener never keeps the container alive; every callback returns early
     * once get() yields null.
     */
    private val containerRef = WeakReference(container)

    override fun onProgressChange(position: Long, bufferedPosition: Long) {
        val container = containerRef.get() ?: return

        (container.timeBar as DefaultTimeBar).setPosition(position)
        (container.timeBar as DefaultTimeBar).setBufferedPosition(bufferedPosition)
    }

    override fun onDurationChange(duration: Long) {
        val container = containerRef.get() ?: return

        container.timeBar.setDuration(duration)
    }

    /**
     * Called when the ad group times change.
     */
    override fun onAdGroupTimesChange(adGroupTimesMs: LongArray, playedAdGroups: BooleanArray, adGroupCount: Int) {
        val container = containerRef.get() ?: return

        (container.timeBar as DefaultTimeBar).setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupCount)
    }
}
