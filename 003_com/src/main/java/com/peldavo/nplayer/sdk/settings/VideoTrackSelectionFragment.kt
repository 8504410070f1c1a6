/*
 * Shows the player's video tracks as a list in the settings screen and, when one is tapped,
 * selects it on the player and goes back one screen. The list is built in onResume, after
 * onViewCreated has set trackListView, so the fragment lifecycle order keeps the lateinit field
 * ready.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.findNavController
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.R

internal class VideoTrackSelectionFragment : SettingsChildFragment() {
    fun populateTracks() {
        // If the view has no player, or it is not a MediaPlayer, the list is left as it is.
        val player = (playerView?.player as? MediaPlayer) ?: return

        // The list is rebuilt on every resume, so old rows are removed first to avoid duplicates.
        trackListView.removeAllViews()
        
        val trackViews = player.getVideoTracks().mapIndexed { index, track ->
            val view = TrackView(requireNotNull(this.context), resources.getString(R.string.track_number_title, index + 1), track.toString(), R.drawable.ic_checked)
            view to track
        }

        trackViews.forEach {
            val (view, track) = it
            view.isSelected = track.isSelected
            view.setOnClickListener { _ ->
                player.selectTrack(track)
                // Popping the back stack returns to the previous settings screen right after the
                // choice.
                trackListView.findNavController().popBackStack()
            }

            trackListView.addView(view)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.media_player_settings_content_video_track_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = getString(R.string.track)

        trackListView = requireNotNull(view.findViewById(R.id.settings_content_video_track_selector))
    }

    override fun onResume() {
        super.onResume()

        populateTracks()
    }

    /**
     * Set in onViewCreated and read in populateTracks, so it must not be used before the view
     * exists.
     */
    lateinit var trackListView: ViewGroup
}
