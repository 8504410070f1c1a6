package com.peldavo.nplayer.sdk

/**
 * An action that finishes a [MediaPlayerActivity].
 *
 * This is used as an event handler to close the player activity when playback ends.
 *
 * @property activity The activity to finish.
 */
 internal class ActivityFinishAction(val activity: MediaPlayerActivity) : () -> Unit
{
    override fun invoke()
    {
        // Runs when the Ended handler fires, closing the player screen.
        activity.finish()
    }
}
