/*
 * Shows a subtitle settings page where the user can show or hide the player's subtitle view and
 * choose among the player's subtitle tracks. The player view comes from the navigation arguments,
 * and all state is read from it. Visibility is never stored here; it is read back from the
 * subtitle view each time. A SubtitleTracksListener built with this fragment is added to the
 * player in onCreate and removed in onDestroy. Every onResume rebuilds one row per track, and
 * tapping a row selects or deselects that track on the player.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import androidx.compose.ui.graphics.toArgb
import androidx.navigation.navArgs
import app.player.util.SubtitleTracksListener
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.Track
import com.peldavo.nplayer.sdk.extensions.deselectTrack
import com.peldavo.nplayer.sdk.extensions.getSubtitleTracks
import com.peldavo.nplayer.sdk.extensions.selectTrack
import android.content.res.ColorStateList
import android.graphics.Color

internal class SubtitleMainFragment: SettingsChildFragment() {
    private lateinit var trackListView: LinearLayout
    private lateinit var subtitleToggleSwitch: Switch

    private val navArgs: SubtitleMainFragmentArgs by navArgs()

    private val trackListener = SubtitleTracksListener(this)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.media_player_settings_content_subtitle_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = getString(R.string.subtitle)

        trackListView = requireNotNull(view.findViewById<LinearLayout>(R.id.settings_content_subtitle_track_selector))
        // INVISIBLE rather than GONE, so the list keeps its layout space while subtitles are off.
        trackListView.visibility = if (isSubtitleVisible()) View.VISIBLE else View.INVISIBLE

        subtitleToggleSwitch = requireNotNull(view.findViewById<Switch>(R.id.toggle_subtitle))
        subtitleToggleSwitch.isChecked = isSubtitleVisible()
        // Flips the subtitle view's visibility and syncs the switch and track list with it
        subtitleToggleSwitch.setOnCheckedChangeListener { _, _ ->
            navArgs.info.playerView.subtitleView
                ?.visibility = if (isSubtitleVisible()) View.INVISIBLE else View.VISIBLE
            // The checked value passed in is ignored and re-derived from the view. If subtitleView
            // is null, nothing changes, isSubtitleVisible returns false, and the switch snaps back
            // to unchecked.
            subtitleToggleSwitch.isChecked = isSubtitleVisible()
            trackListView.visibility = if (isSubtitleVisible()) View.VISIBLE else View.INVISIBLE
        }
        // thumbTintList and trackTintList exist only from API 23, so older devices keep the
        // default switch colours.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The first matching state wins. Disabled is listed first, so a disabled switch is
            // dark gray whether checked or not. An enabled switch is gray when unchecked and uses
            // the appearance tint when checked.
            val colorStates = arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            )
            val colors = intArrayOf(
                Color.DKGRAY,
                Color.GRAY,
                MediaPlayerView.appearance.tintColor.toArgb()
            )
            val colorStateList = ColorStateList(colorStates, colors)
            subtitleToggleSwitch.thumbTintList = colorStateList
            subtitleToggleSwitch.trackTintList = colorStateList
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener lives from onCreate to onDestroy, so it survives view recreation.
        // requireNotNull throws if the player view has no player.
        requireNotNull(navArgs.info.playerView.player).addListener(trackListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        requireNotNull(navArgs.info.playerView.player).removeListener(trackListener)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume so the rows match the player's current track selection.
        rebuildTrackList()
    }

    fun rebuildTrackList() {
        trackListView.removeAllViews()

        val tracks = requireNotNull(navArgs.info.playerView.player).getSubtitleTracks()

        tracks.withIndex()
            .map {
                // Row titles are 1-based: the track at index 0 is formatted with 1.
                TrackView(requireContext(), resources.getString(R.string.track_number_title, it.index + 1), it.value.toString(), R.drawable.ic_checked) to it.value
            }
            .forEach {
                it.first.isSelected = it.second.isSelected
                it.first.setOnClickListener { _ ->
                    onTrackClicked(it.second)
                }
                trackListView.addView(it.first)
            }
        // With no subtitle tracks the switch is disabled and takes the dark gray disabled tint.
        subtitleToggleSwitch.isEnabled =  tracks.isNotEmpty()
    }

    private fun onTrackClicked(track: Track) {
        // Tapping a track toggles it: a selected track is deselected, any other is selected.
        if(track.isSelected) {
            requireNotNull(navArgs.info.playerView.player).deselectTrack( track)
        } else {
            requireNotNull(navArgs.info.playerView.player).selectTrack( track)
        }
    }

    fun isSubtitleVisible():Boolean{
        // A missing subtitle view counts as hidden.
        return navArgs.info.playerView.subtitleView?.visibility == View.VISIBLE
    }
}
