/*
 * Keeps a control UI state in step with a player by mapping each batch of player events to the
 * refresh calls they affect. The state object is held weakly, so registering this listener does
 * not keep it alive. Once it is collected, every batch is ignored. Within one batch each refresh
 * runs at most once, in the fixed order below, even when several matching events arrive together.
 */
package app.codec

import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.MediaPlayerControlUiState
import java.lang.ref.WeakReference

class ControlViewPlayerListener(controlView: MediaPlayerControlUiState) : Player.Listener {
    val stateRef = WeakReference(controlView)

    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)

        // run makes the UI state the receiver, so the update calls below are its methods. A null
        // from get() skips the whole batch.
        stateRef.get()?.run {
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED,
                )
            ) {
                updatePlayPauseButtons()
            }
            // Example: a seek that reports only EVENT_POSITION_DISCONTINUITY triggers
            // updateProgress, updateSeekButtons and updateTimelineState. It leaves play/pause,
            // repeat, shuffle and title alone.
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED,
                    Player.EVENT_POSITION_DISCONTINUITY
                )
            ) {
                updateProgress()
            }
            // A change in available commands alone refreshes every control except A-B repeat,
            // track settings and title.
            if (events.containsAny(Player.EVENT_REPEAT_MODE_CHANGED, Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
                updateRepeatModeButton()
            }
            if (events.containsAny(Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED, Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
                updateShuffleButton()
            }
            if (events.containsAny(
                    Player.EVENT_REPEAT_MODE_CHANGED,
                    Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                    Player.EVENT_POSITION_DISCONTINUITY,
                    Player.EVENT_TIMELINE_CHANGED,
                    Player.EVENT_SEEK_BACK_INCREMENT_CHANGED,
                    Player.EVENT_SEEK_FORWARD_INCREMENT_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED,
                )
            ) {
                updateSeekButtons()
            }
            if (events.containsAny(Player.EVENT_TIMELINE_CHANGED)) {
                // Only a timeline change refreshes the A-B repeat button, so repeat-mode or
                // command changes leave it as it was.
                updateABRepeatButton()
            }
            if (events.containsAny(Player.EVENT_TRACKS_CHANGED)) {
                updateTrackSettingsButton()
            }
            if (events.containsAny(
                    Player.EVENT_POSITION_DISCONTINUITY,
                    Player.EVENT_TIMELINE_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED,
                )
            ) {
                updateTimelineState()
            }
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED,
                )
            ) {
                updatePlaybackSpeedList()
            }
            // The title refreshes only on a media item transition, not on timeline or track
            // changes.
            if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
                updateTitle()
            }
        }
    }
}
