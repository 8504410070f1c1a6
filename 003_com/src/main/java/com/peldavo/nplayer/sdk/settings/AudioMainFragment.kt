/*
 * Shows the audio page of the settings panel: one row describing the player's selected audio
 * track, which opens the track selector when tapped. A track listener is added to the player in
 * onCreate and removed in onDestroy, so it is attached only while the fragment instance exists.
 * The row is rebuilt on every onResume, which also runs when the selector pops back after a track
 * change, so the row shows the new selection.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.navigation.findNavController
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.R
import settings.ui.AudioTracksListener

internal class AudioMainFragment : SettingsChildFragment() {
    private lateinit var trackInfoView: LinearLayout
    /**
     * The same instance must reach both addListener and removeListener, so it is created once per
     * fragment.
     */
    private val audioTrackListener: AudioTracksListener = AudioTracksListener(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.media_player_settings_content_audio_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = getString(R.string.audio)
        trackInfoView = requireNotNull(view.findViewById<LinearLayout>(R.id.navigator_to_audio_track_selector))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val player = (playerView?.player as? MediaPlayer)
        player?.let {
            it.addListener(audioTrackListener)
        }
    }


    override fun onDestroy() {
        super.onDestroy()

        val player = (playerView?.player as? MediaPlayer)
        player?.let {
            it.removeListener(audioTrackListener)
        }
    }

    override fun onResume() {
        super.onResume()

        showSelectedTrack()
    }

    fun showSelectedTrack() {
        val player = (playerView?.player as? MediaPlayer) ?: return
        if (player.getAudioTracks().isEmpty()) {
            return
        }

        // Clearing first makes repeated resumes replace the row instead of stacking copies; with
        // no tracks, the early return above leaves earlier content as it was.
        trackInfoView.removeAllViews()
        val selected= player.getAudioTracks().indexOfFirst { it.isSelected }
        // Leave the row empty when no audio track is selected
        if (selected == -1) return
        val track = player.getAudioTracks()[selected]
        // Add the selected track item
        val trackView = TrackView(requireContext(), resources.getString(R.string.track_number_title, selected + 1), track.toString(), R.drawable.ic_right_arrow)
        trackView.setOnClickListener { navigateToAudioTrackSelector() }
        trackInfoView.addView(trackView)
    }

    private fun navigateToAudioTrackSelector() {
        requireView().findNavController().navigate(R.id.main_to_audio_track_selector)
    }
}
