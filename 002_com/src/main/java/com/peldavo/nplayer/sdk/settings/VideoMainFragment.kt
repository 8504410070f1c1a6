/*
 * Shows the video settings page, which holds one row describing the player's selected video track
 * and opens the track selector when that row is tapped. The player comes from the navigation
 * argument's playerView. A VideoTracksListener built with this fragment is added to the player in
 * onCreate and removed in onDestroy. refreshTrackInfo rebuilds the row in onViewCreated and again
 * on every resume, so coming back from the selector shows the new choice.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.getVideoTracks
import app.player.util.VideoTracksListener

class VideoMainFragment : SettingsChildFragment() {
    /**
     * Read lazily from the fragment's arguments on first use; every use needs
     * info.playerView.player to be non-null, or requireNotNull throws IllegalArgumentException.
     */
    private val argsLazy: VideoMainFragmentArgs by navArgs()
    private val playerListener = VideoTracksListener(this)
    /**
     * Assigned in onViewCreated, which runs before onResume, so both callers of refreshTrackInfo
     * find it set.
     */
    private lateinit var trackInfoView : LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.media_player_settings_content_video_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = getString(R.string.video)

        trackInfoView = requireNotNull(view.findViewById<LinearLayout>(R.id.navigator_to_video_track_selector))

        refreshTrackInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Adding here and removing in onDestroy ties the listener to the fragment's lifetime, not
        // the view's.
        requireNotNull(argsLazy.info.playerView.player).addListener(playerListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        requireNotNull(argsLazy.info.playerView.player).removeListener(playerListener)
    }

    override fun onResume() {
        super.onResume()
        refreshTrackInfo()
    }

    fun refreshTrackInfo() {
        // With no video tracks it returns before removeAllViews, so a row drawn earlier stays on
        // screen.
        if (requireNotNull(argsLazy.info.playerView.player).getVideoTracks().isEmpty()) {
            return
        }

        trackInfoView.removeAllViews()
        // Example: tracks [a unselected, b selected] give index 1, and the title below shows track
        // number 2 because it adds one.
        val selectedTrackIndex = requireNotNull(argsLazy.info.playerView.player).getVideoTracks().indexOfFirst { it.isSelected }
        // indexOfFirst gives -1 when no track is selected; then no row is drawn.
        if (selectedTrackIndex == -1) {
            return
        }
        assert (selectedTrackIndex != -1)

        // The row's info text is the selected track's toString.
        val infoText = requireNotNull(argsLazy.info.playerView.player).getVideoTracks()[selectedTrackIndex].toString()
        val view =
            (TrackView(requireContext(), getResources().getString(R.string.track_number_title, selectedTrackIndex + 1), infoText, R.drawable.ic_right_arrow))
        view.setOnClickListener { openTrackSelector(it) }

        trackInfoView.addView(view)
    }

    private fun openTrackSelector(view: View) {
        val bundle = Bundle()
        // The key "info" matches the one VideoMainFragmentArgs.fromBundle reads, and SettingsArgs
        // is stored in its Serializable form.
        bundle.putSerializable("info", SettingsArgs(argsLazy.info.playerView))
        // The nav controller is looked up from trackInfoView, which lies inside this fragment's
        // view.
        Navigation.findNavController(trackInfoView).navigate(R.id.main_to_video_track_selector, bundle)
    }
}
