/*
 * Lists every audio track of the player from the navigation argument as a numbered row, with its
 * check state matching the track's selection. Tapping a row selects that track on the player and
 * pops back. The list is rebuilt in each onResume.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.Track

class AudioTrackSelectionFragment : SettingsChildFragment() {
    private val args: AudioTrackSelectionFragmentArgs by navArgs()
    private lateinit var trackListView: ViewGroup

    /**
     * Pops the back stack right after selecting, so the previous screen's onResume runs and
     * rebuilds its own summary.
     */
    private fun onTrackClicked(track: Track, v: View) {
        val mediaPlayer = args.info.playerView.player as? MediaPlayer ?: throw IllegalArgumentException("Required value was null.")
        mediaPlayer.selectTrack(track)
        Navigation.findNavController(requireView()).popBackStack()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.media_player_settings_content_audio_track_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = getString(R.string.track)
        trackListView = view.findViewById(R.id.settings_content_audio_track_selector) ?: throw IllegalArgumentException("Required value was null.")
    }

    override fun onResume() {
        super.onResume()
        showTracks()
    }

    private fun showTracks() {
        // Clears the container first, so resuming again does not add the rows a second time.
        trackListView.removeAllViews()
        val mediaPlayer = args.info.playerView.player as? MediaPlayer ?: throw IllegalArgumentException("Required value was null.")
        // The pre-increment gives 1-based numbers: the first track is titled with 1, the second
        // with 2.
        var size = 0
        val trackList = mediaPlayer.audioTracks.map {
            Pair(TrackView(requireContext(),getString(R.string.track_number_title, ++size), it.toString(), R.drawable.ic_checked), it)
        }
        trackList.forEach {
            val track = it.first
            val trackObject = it.second
            // Reflects the selection at build time only; later changes appear only on the next
            // rebuild.
            track.isSelected = trackObject.isSelected
            track.setOnClickListener { view -> onTrackClicked(trackObject, view) }
            trackListView.addView(track)
        }
    }
}
