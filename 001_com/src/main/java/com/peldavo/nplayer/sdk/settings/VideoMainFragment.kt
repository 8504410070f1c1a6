/*
 * Shows the player's currently selected video track as one clickable row and opens the track
 * selector when that row is tapped. The player is read from the player view passed in the
 * navigation arguments. A listener is added to it in onCreate and removed in onDestroy. The row is
 * rebuilt by populateTrackInfo in onViewCreated and again in every onResume, so a choice made in
 * the selector appears on return.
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
import playerevents.VideoMainFragmentPlayerListener

class VideoMainFragment : SettingsChildFragment() {
    private lateinit var trackInfoView: LinearLayout
    private val navArgs: VideoMainFragmentArgs by navArgs()

    /**
     * Wraps the same player view in a new SettingsArgs under the "info" key and navigates through
     * the controller found from trackInfoView.
     */
    private fun openTrackSelector(view: View) {
        val bundle = Bundle();
        bundle.putSerializable("info", SettingsArgs(navArgs.info.playerView))
        Navigation.findNavController(trackInfoView).navigate(R.id.main_to_video_track_selector, bundle);
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.media_player_settings_content_video_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = getString(R.string.video);

        // requireNotNull throws if the layout lacks this container, and populateTrackInfo writes
        // to trackInfoView, so this must be set before that first call.
        trackInfoView = requireNotNull(view.findViewById<LinearLayout>(R.id.navigator_to_video_track_selector));
        populateTrackInfo();
    }

    /**
     * One instance is created with the fragment so the exact object added in onCreate is the one
     * removed in onDestroy.
     */
    private val playerListener = VideoMainFragmentPlayerListener(this);

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getMediaPlayer().addListener(playerListener)
    }

    override fun onDestroy() {
        super.onDestroy()

        getMediaPlayer().removeListener(playerListener)
    }

    /**
     * Runs again after popping back from the selector, redrawing the row with the newly selected
     * track.
     */
    override fun onResume() {
        super.onResume()
        populateTrackInfo();
    }

    /**
     * Throws IllegalArgumentException when the view's player is null or is not a MediaPlayer.
     */
    fun getMediaPlayer(): MediaPlayer {
        return requireNotNull(navArgs.info.playerView.player as? MediaPlayer)
    }

    fun populateTrackInfo() {
        // With no tracks it returns before removeAllViews, so any row drawn earlier stays on
        // screen.
        if (getMediaPlayer().videoTracks.isEmpty()) {
            return;
        }

        trackInfoView.removeAllViews()

        val selectedTrackIndex = getMediaPlayer().videoTracks.indexOfFirst { track -> track.isSelected }

        // indexOfFirst gives -1 when no track is selected; then no row is drawn.
        if (selectedTrackIndex == -1) {
            return
        }

        val selectedTrack = getMediaPlayer().videoTracks[selectedTrackIndex]
        // The title number is one-based: a selected index of 2 is shown as track 3.
        val trackView = TrackView(requireContext(), getString(R.string.track_number_title, selectedTrackIndex + 1), selectedTrack.toString(), R.drawable.ic_right_arrow);
        trackView.setOnClickListener { v: View -> openTrackSelector(v) }
        trackInfoView.addView(trackView);
    }

}
