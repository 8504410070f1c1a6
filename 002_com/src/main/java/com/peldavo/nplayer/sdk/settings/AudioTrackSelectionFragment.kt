/*
 * Lists the audio tracks of the player passed in the navigation arguments as rows in a container,
 * and lets the user pick one. The container is looked up in onViewCreated, and the rows are
 * rebuilt on every onResume from the player's current audioTracks. Tapping a row selects that
 * track on the player and pops back to the previous settings screen.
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
import com.peldavo.nplayer.sdk.extensions.audioTracks
import com.peldavo.nplayer.sdk.extensions.selectTrack

class AudioTrackSelectionFragment : SettingsChildFragment() {
  private val navArgs: AudioTrackSelectionFragmentArgs by navArgs()
  /**
   * Assigned in onViewCreated, which runs before onResume, so populateTrackList can use it safely.
   */
  private lateinit var trackListView: ViewGroup

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(
      R.layout.media_player_settings_content_audio_track_selector,
      container,
      false
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    title = getString(R.string.track)
    // requireNotNull throws IllegalArgumentException if the inflated layout has no view with this
    // id.
    trackListView =
      requireNotNull(view.findViewById(R.id.settings_content_audio_track_selector))
  }

  override fun onResume() {
    super.onResume()
    // Rebuilding on each resume shows the player's current selection after returning to this
    // screen.
    populateTrackList()
  }

  private fun populateTrackList() {
    // Clearing first keeps rows from piling up across repeated resumes.
    trackListView.removeAllViews()
    // Throws if the player view holds no player. Titles come from the position, so the third track
    // is shown as number 3.
    val trackList = requireNotNull(navArgs.info.playerView.player)
      .let { it.audioTracks }
      .mapIndexed { index, it ->
        val context = requireContext()
        // Track numbers shown to the user start at 1
        val trackTitle = resources.getString(R.string.track_number_title, index + 1)
        // Each row is paired with its track so the loop below can set its selected state and click
        // handler.
        TrackView(context, trackTitle, it.toString(), R.drawable.ic_checked) to it
      }
    for ((trackView, track) in trackList) {
      trackView.isSelected = track.isSelected
      trackView.setOnClickListener { onTrackClicked(track, it) }
      trackListView.addView(trackView)
    }
  }

  private fun onTrackClicked(track: Track, view: View) {
    val player = requireNotNull(navArgs.info.playerView.player)
    player.selectTrack(track)
    Navigation.findNavController(requireView()).popBackStack()
  }
}
