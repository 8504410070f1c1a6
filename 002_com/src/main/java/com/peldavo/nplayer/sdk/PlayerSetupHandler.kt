package com.peldavo.nplayer.sdk

/**
 * Handles the setup of the media player for MediaPlayerActivity.
 *
 * This class is invoked with the created player and performs the following tasks:
 * - Adds an event handler for the "ended" event to close the activity
 * - Assigns the player to the PlayerView and the activity
 * - Handles the activity's current intent
 * - Sets up root detection guard
 *
 * @property playerView The [MediaPlayerView] instance where the player will be attached.
 * @property activity Reference to the [MediaPlayerActivity] for activity lifecycle management.
 */
internal class PlayerSetupHandler(val playerView: MediaPlayerView, val activity: MediaPlayerActivity) : (MediaPlayer) -> Unit
{
    override fun invoke(player: MediaPlayer)
    {
        // Registered first, so reaching the end of playback always finishes the activity.
        player.addEventHandler(EventHandler.Ended(ActivityFinishAction(activity)))

        playerView.player = player
        activity.mediaPlayer = player
        // Runs after both assignments, so the current intent is handled with mediaPlayer already
        // set.
        activity.onNewIntent(activity.intent)
        // The guard check comes last, so playback may already have started when
        // RootDetectionHandler stops it.
        MediaPlayerGuard.getShared(activity).check(RootDetectionHandler(activity, player))
    }

}
