/*
 * Lists each video track of the player as a row whose selected state copies the track's. Tapping a
 * row selects that track on the player and pops back to the previous screen. onViewCreated binds
 * trackListView before onResume rebuilds the list from the player's current tracks.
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

class VideoTrackSelectionFragment : SettingsChildFragment() {
    private lateinit var trackListView: ViewGroup
    private val navArgs: VideoTrackSelectionFragmentArgs by navArgs()

    /**
     * The selection is made before popping, so the screen below can show it in its own onResume.
     */
    private fun onTrackClicked(track: Track, view: View) {
        requireNotNull(navArgs.info.playerView.player as? MediaPlayer).selectTrack(track);
        Navigation.findNavController(trackListView).popBackStack();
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

        trackListView = requireNotNull(view.findViewById<ViewGroup>(R.id.settings_content_video_track_selector));
    }

    override fun onResume() {
        super.onResume()

        populateTrackList();
    }

    fun populateTrackList() {
        // Clearing first stops rows from piling up when the fragment resumes more than once.
        trackListView.removeAllViews()

        val mediaPlayer = requireNotNull(navArgs.info.playerView.player as? MediaPlayer)

        // Titles are one-based, so index 0 is shown as track 1; each row is paired with its track
        // so the click handler selects that exact track.
        mediaPlayer.videoTracks.mapIndexed { index, track ->
            Pair(TrackView(requireNotNull(context), resources.getString(R.string.track_number_title, index + 1), track.toString(), R.drawable.ic_checked), track)
        }.forEach { entry ->
            entry.first.isSelected = entry.second.isSelected
            entry.first.setOnClickListener { v: View -> onTrackClicked(entry.second, v) }
            trackListView.addView(entry.first);
        }
    }
}
