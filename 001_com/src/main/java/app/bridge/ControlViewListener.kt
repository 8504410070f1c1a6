/*
 * Maps each batch of player events to refresh calls on a control UI state that is held only
 * weakly. Every event group is checked on its own, so one batch can trigger several refreshes. For
 * example, a seek reports a position discontinuity, and that refreshes the progress, the seek
 * buttons and the timeline. A change in available commands reaches most groups, because it decides
 * which controls can be used.
 */
package app.bridge

import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.MediaPlayerControlUiState
import java.lang.ref.WeakReference

@UnstableApi
class ControlViewListener(controlView: MediaPlayerControlUiState) : Player.Listener {
    private val controlViewRef: WeakReference<MediaPlayerControlUiState>

    init {
        controlViewRef = WeakReference(controlView)
    }

    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)
        // If the UI state has been collected, the whole batch is dropped.
        val controlView = controlViewRef.get()
        if (controlView != null) {
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED
                )
            ) {
                controlView.updatePlayPauseButton()
            }
            // Progress is refreshed on any play-state change or position jump, so a pause or a
            // seek updates the shown position right away.
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED,
                    Player.EVENT_POSITION_DISCONTINUITY
                )
            ) {
                controlView.updateProgress()
            }
            if (events.containsAny(
                    Player.EVENT_REPEAT_MODE_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED
                )
            ) {
                controlView.updateRepeatModeButton()
            }
            if (events.containsAny(
                    Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED
                )
            ) {
                controlView.updateShuffleButton()
            }
            // Seek buttons are refreshed on the widest set of events, including changes to the
            // forward and back seek increments.
            if (events.containsAny(
                    Player.EVENT_REPEAT_MODE_CHANGED,
                    Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                    Player.EVENT_TIMELINE_CHANGED,
                    Player.EVENT_POSITION_DISCONTINUITY,
                    Player.EVENT_SEEK_FORWARD_INCREMENT_CHANGED,
                    Player.EVENT_SEEK_BACK_INCREMENT_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED
                )
            ) {
                controlView.updateSeekButtons()
            }
            // A/B repeat, the track button and the title refresh only on their single event.
            // Available-command changes never reach them.
            if (events.containsAny(Player.EVENT_TIMELINE_CHANGED)) {
                controlView.updateABRepeatButton()
            }
            if (events.containsAny(Player.EVENT_TRACKS_CHANGED)) {
                controlView.updateTrackSettingsButton()
            }
            if (events.containsAny(
                    Player.EVENT_TIMELINE_CHANGED,
                    Player.EVENT_POSITION_DISCONTINUITY,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED
                )
            ) {
                controlView.updateTimeline()
            }
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
                    Player.EVENT_AVAILABLE_COMMANDS_CHANGED
                )
            ) {
                // The speed list follows changes to the playback parameters.
                controlView.updatePlaybackSpeedList()
            }
            if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
                controlView.updateTitle()
            }
        }
    }
}
