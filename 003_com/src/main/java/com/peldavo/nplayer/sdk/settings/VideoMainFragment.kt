/*
 * Video settings page showing a single row for the currently selected video track. Tapping that
 * row navigates to the video track selector through the main_to_video_track_selector action. A
 * tracks listener is added to the MediaPlayer in onCreate and removed in onDestroy. The row is
 * rebuilt in onViewCreated and again in every onResume.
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
import settings.ui.VideoTracksListener

internal class VideoMainFragment : SettingsChildFragment()
{
    private lateinit var trackInfoView: LinearLayout
    private val videoListener = VideoTracksListener(this)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.media_player_settings_content_video_main, container, false)
    }

    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.title = getString(R.string.video)

        trackInfoView = view.findViewById(R.id.navigator_to_video_track_selector) ?: throw IllegalArgumentException("Required value was null.")

        // onResume also calls this right after, and removeAllViews keeps that second call from
        // adding a duplicate row.
        refreshTrackInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        (playerView?.player as? MediaPlayer)?.addListener(videoListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        (playerView?.player as? MediaPlayer?)?.removeListener(videoListener)
    }

    override fun onResume() {
        super.onResume()
        refreshTrackInfo()
    }

    fun refreshTrackInfo() {
        val player = (playerView?.player as? MediaPlayer?) ?: return

        // With no video tracks, it returns before clearing, so any previously drawn row stays.
        if (player.getVideoTracks().isEmpty()) {
            return
        }

        trackInfoView.removeAllViews()

        val videoTracks = player.getVideoTracks()
        // The first selected track is shown, numbered from 1; a selection at index 2 is labelled
        // 3.
        val selectedTrackIndex = videoTracks.indexOfFirst {
            it.isSelected
        }
        assert(selectedTrackIndex != -1)
        if (selectedTrackIndex == -1) return

        val selectedTrack = player.getVideoTracks()[selectedTrackIndex]
        val trackView = TrackView(
            this.requireContext(),
            this.resources.getString(R.string.track_number_title, selectedTrackIndex + 1),
            selectedTrack.toString(),
            R.drawable.ic_right_arrow
        ).also {
            it.setOnClickListener {
                // The nav controller is looked up from the view hierarchy.
                trackInfoView.findNavController().navigate(R.id.main_to_video_track_selector)
            }
        }
        trackInfoView.addView(trackView)
    }
}
