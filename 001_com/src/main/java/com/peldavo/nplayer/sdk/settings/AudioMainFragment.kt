/*
 * Shows one settings row describing the player's currently selected audio track, and opens the
 * track selector when the row is tapped. The player comes from the navigation argument through the
 * mediaPlayer getter. A listener is attached to that player in onCreate and removed in onDestroy.
 * onResume rebuilds the row, so a choice made on the selector shows up on return.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.R
import playerevents.PlayerEventListener

class AudioMainFragment : SettingsChildFragment() {
    private val args: AudioMainFragmentArgs by navArgs()
    private lateinit var trackInfoView: LinearLayout

    /**
     * Registered with the player only between onCreate and onDestroy, so it outlives any single
     * view of this fragment.
     */
    private val playerListener = PlayerEventListener(this)

    private fun onTrackInfoClicked(view: View) {
        val bundle = Bundle().apply {
            // The initializer's args still means the fragment property, because the local being
            // declared is not yet in scope; the local only shadows it for the put below.
            val args = SettingsArgs(args.info.playerView)
            // Uses the "info" key, which is also the key the generated fromBundle reads.
            putSerializable("info", args)
        }
        Navigation.findNavController(requireView()).navigate(R.id.main_to_audio_track_selector, bundle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.media_player_settings_content_audio_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = getString(R.string.audio)
        trackInfoView = view.findViewById(R.id.navigator_to_audio_track_selector) ?: throw IllegalArgumentException("Required value was null.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaPlayer.addListener(playerListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.removeListener(playerListener)
    }

    override fun onResume() {
        super.onResume()
        refreshTrackInfo()
    }

    /**
     * Evaluated on every access, not cached; it throws if the view's player is not a MediaPlayer.
     */
    private val mediaPlayer: MediaPlayer
        get() = args.info.playerView.player as? MediaPlayer ?: throw IllegalArgumentException("Required value was null.")

    /**
     * With no tracks it returns before removeAllViews, so any earlier row stays. If none is
     * selected, the container is cleared and left empty. For example, with tracks [A, B(selected)]
     * the index is 1 and the title shows number 2.
     */
    fun refreshTrackInfo() {
        if (mediaPlayer.audioTracks.isEmpty()) {
            return
        }

        trackInfoView.removeAllViews()

        val selectedTrackIndex = mediaPlayer.audioTracks.indexOfFirst { it.isSelected }
        if (selectedTrackIndex < 0) {
            return
        }
        val selectedTrack = mediaPlayer.audioTracks[selectedTrackIndex]
        val selectedTrackView = TrackView(requireContext(), getString(R.string.track_number_title, selectedTrackIndex + 1), selectedTrack.toString(), R.drawable.ic_right_arrow)
        selectedTrackView.setOnClickListener {
            onTrackInfoClicked(it)
        }

        trackInfoView.addView(selectedTrackView)
    }
}
