/*
 * Lists every audio track of the player as a tappable row and marks the row whose track is
 * selected. Rows are rebuilt from the player's current track list on each onResume. Tapping a row
 * selects that track on the player and pops the navigation stack, returning to the previous page,
 * which reads the selection again when it resumes.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.findNavController
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.Track

internal class AudioTrackSelectionFragment : SettingsChildFragment() {

    private lateinit var trackListView: ViewGroup

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.media_player_settings_content_audio_track_selector,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = getString(R.string.track)
        trackListView = requireNotNull(view.findViewById<ViewGroup>(R.id.settings_content_audio_track_selector))
    }

    override fun onResume() {
        super.onResume()

        populateTracks()
    }

    private fun populateTracks() {
        val player = (playerView?.player as? MediaPlayer) ?: return

        // Clearing first keeps rows from being duplicated when the fragment resumes again.
        trackListView.removeAllViews()
        // The index gives a one-based label: the first track, at index 0, is titled with 1.
        player.getAudioTracks().forEachIndexed { index, track ->
            val trackView = TrackView(
                requireContext(),
                resources.getString(R.string.track_number_title, index + 1),
                track.toString(),
                R.drawable.ic_checked
            )
            trackView.isSelected = track.isSelected
            trackView.setOnClickListener { selectTrackAndGoBack(player, track) }
            trackListView.addView(trackView)
        }
    }

    private fun selectTrackAndGoBack(player: MediaPlayer, track: Track) {
        // The track is selected before popping so the page underneath already sees the new
        // selection in its onResume.
        player.selectTrack(track)
        requireView().findNavController().popBackStack()
    }
}
