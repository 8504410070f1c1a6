/*
 * Used as a repeatable action for a held seek press: each call moves the view by one second,
 * backward when the direction is Back and forward otherwise.
 */
package com.peldavo.nplayer.sdk

import java.time.Duration

class ContinuePressAction(val view: MediaPlayerView, val direction: SeekDirection) : () -> Unit {
    override fun invoke() {
        val smallStepDuration = if (direction == SeekDirection.Back) Duration.ofSeconds(-1) else Duration.ofSeconds(1)
        view.continuePress(smallStepDuration)
    }
}
