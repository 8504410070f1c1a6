/*
 * Lists every video track of the player as a row, marks the selected one, and on a tap selects
 * that track and pops back to the previous screen. The list is rebuilt in onResume, which needs
 * trackListView to have been set in onViewCreated beforehand. The player is reached through the
 * navigation argument's playerView and must be non-null.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.Track
import com.peldavo.nplayer.sdk.extensions.getVideoTracks
import com.peldavo.nplayer.sdk.extensions.selectTrack

class VideoTrackSelectionFragment : SettingsChildFragment() {
    private val argsLazy: VideoTrackSelectionFragmentArgs by navArgs()
    private lateinit var trackListView: ViewGroup

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?  {
        return inflater.inflate(R.layout.media_player_settings_content_video_track_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = getString(R.string.track)

        this.trackListView = requireNotNull(view.findViewById<ViewGroup>(R.id.settings_content_video_track_selector))
    }

    override fun onResume() {
        super.onResume()
        populateTrackList()
    }

    fun populateTrackList() {
        // Clearing first keeps repeated resumes from adding a second copy of each row.
        this.trackListView.removeAllViews()
        val tracks = requireNotNull(argsLazy.info.playerView.player).getVideoTracks()
        // Each row is paired with its own Track so the click handler selects that track directly;
        // titles are one-based, so index 0 shows track number 1.
        tracks.mapIndexed { index, track ->
            Pair(
                TrackView(
                    requireNotNull(context),
                    resources.getString(R.string.track_number_title, index+1),
                    track.toString(),
                    R.drawable.ic_checked
                ), track)
        }.forEach {
            val (trackView, track) = it
            // The selected state comes from each track's isSelected, so after any change the
            // marked row follows the player's current selection on the next rebuild.
            trackView.setSelected(track.isSelected)
            trackView.setOnClickListener {
                onTrackClicked(track, it)
            }
            trackListView.addView(trackView)
        }
    }

    private fun onTrackClicked(track: Track, view: View) {
        // Selection is applied before popping; when the previous destination is VideoMainFragment,
        // its onResume rebuilds the row with the new track.
        requireNotNull(argsLazy.info.playerView.player).selectTrack(track)
        Navigation.findNavController(trackListView).popBackStack()
    }
}
