/*
 * Shows the player's currently selected audio track in a settings screen and opens the track
 * selector when that row is tapped. A track listener stays attached to the player for the whole
 * fragment lifetime. The row is rebuilt from the player's audio track list on every resume, after
 * the view has been bound.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import app.player.util.AudioTracksListener
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.getAudioTracks

class AudioMainFragment : SettingsChildFragment() {
    private lateinit var trackInfoView: LinearLayout
    private val navArgs : com.peldavo.nplayer.sdk.settings.AudioMainFragmentArgs by navArgs()
    private val playerListener = AudioTracksListener(this)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.media_player_settings_content_audio_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = getString(R.string.audio)
        trackInfoView = requireNotNull(view.findViewById<LinearLayout>(R.id.navigator_to_audio_track_selector))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is registered here and removed in onDestroy, so it lives exactly as long as
        // the fragment, not its view.
        requireNotNull(navArgs.info.playerView.player).addListener(playerListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        requireNotNull(navArgs.info.playerView.player).removeListener(playerListener)
    }

    override fun onResume() {
        super.onResume()
        refreshTrackInfo()
    }

    private fun openAudioTrackSelector(view: View) {
        val bundle = Bundle()
        // Wraps the same player view in a new SettingsArgs under the "info" key.
        bundle.putSerializable("info", SettingsArgs(navArgs.info.playerView))
        Navigation.findNavController(requireView()).navigate(R.id.main_to_audio_track_selector, bundle)
    }

    fun refreshTrackInfo() {
        val tracks = requireNotNull(navArgs.info.playerView.player).getAudioTracks()
        // With no tracks, the existing row is left untouched rather than cleared.
        if (tracks.isEmpty()) return

        trackInfoView.removeAllViews()
        val tracksInfo = requireNotNull(navArgs.info.playerView.player).getAudioTracks()
        // Index of the first selected track; if none is selected, the row stays empty after the
        // clear above.
        var id = -1
        for (i in 0 until tracksInfo.size) {
            if (tracksInfo[i].isSelected) {
                id = i
                break
            }
        }
        if (id == -1) return
        val track = requireNotNull(navArgs.info.playerView.player).getAudioTracks()[id]
        val trackNumberView = TrackView(
            requireContext(),
            resources.getString(R.string.track_number_title, id + 1),
            track.toString(),
            R.drawable.ic_right_arrow
        )
        trackNumberView.setOnClickListener { openAudioTrackSelector(it) }
        trackInfoView.addView(trackNumberView)
    }
}
