/*
 * Translates batched player events into refresh calls on a MediaPlayerControlUiState, held through
 * a weak reference so this listener does not keep it alive. onEvents tests the event set once for
 * each refresh method. The groups overlap, so one batch can trigger several refreshes.
 * EVENT_AVAILABLE_COMMANDS_CHANGED alone triggers seven of the ten refreshes.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.Player
import java.lang.ref.WeakReference

class UiStateEventListener(uiState: MediaPlayerControlUiState) : Player.Listener {

    private val stateRef = WeakReference(uiState)

    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)

        // Once the UI state has been collected, events are ignored.
        val state = stateRef.get() ?: return

        if (events.containsAny(
                Player.EVENT_PLAYBACK_STATE_CHANGED,
                Player.EVENT_PLAY_WHEN_READY_CHANGED,
                Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
            state.updatePlayPauseState()
        }
        // Progress is recomputed when playback starts or stops, or when the position jumps, not on
        // ordinary playback ticks.
        if (events.containsAny(
                Player.EVENT_PLAYBACK_STATE_CHANGED,
                Player.EVENT_PLAY_WHEN_READY_CHANGED,
                Player.EVENT_IS_PLAYING_CHANGED,
                Player.EVENT_AVAILABLE_COMMANDS_CHANGED,
                Player.EVENT_POSITION_DISCONTINUITY
            )) {
            state.updateProgress()
        }
        if (events.containsAny(
                Player.EVENT_REPEAT_MODE_CHANGED,
                Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
            state.updateRepeatModeButton()
        }
        if (events.containsAny(
                Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
            state.updateShuffleButton()
        }
        // The seek buttons depend on the widest set of events, including timeline, repeat, shuffle
        // and increment changes.
        if (events.containsAny(
                Player.EVENT_REPEAT_MODE_CHANGED,
                Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                Player.EVENT_POSITION_DISCONTINUITY,
                Player.EVENT_TIMELINE_CHANGED,
                Player.EVENT_SEEK_BACK_INCREMENT_CHANGED,
                Player.EVENT_SEEK_FORWARD_INCREMENT_CHANGED,
                Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
            state.updateSeekButtons()
        }
        // The A-B repeat button is refreshed only when the timeline changes.
        if (events.containsAny(Player.EVENT_TIMELINE_CHANGED)) {
            state.updateABRepeatButton()
        }
        if (events.containsAny(Player.EVENT_TRACKS_CHANGED)) {
            state.updateTrackSettings()
        }
        if (events.containsAny(
                Player.EVENT_POSITION_DISCONTINUITY,
                Player.EVENT_TIMELINE_CHANGED,
                Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
            state.updateAdGroupTimes()
        }
        if (events.containsAny(
                Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
                Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
            state.updatePlaybackSpeedList()
        }
        // The title changes only when playback moves to another media item.
        if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
            state.updateTitle()
        }
    }
}
