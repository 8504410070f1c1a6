/*
 * Subtitle settings page with an on/off switch for subtitle display and one selectable row per
 * subtitle track. Visibility is read from and written to the MediaPlayerView found through
 * playerView. Track rows come from the MediaPlayer behind that view. A tracks listener is
 * registered with that player in onCreate and removed in onDestroy. The row list is rebuilt in
 * refreshTracks on every onResume.
 */
package com.peldavo.nplayer.sdk.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import androidx.compose.ui.graphics.toArgb
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.R
import settings.ui.SubtitleTracksListener

internal class SubtitleMainFragment : SettingsChildFragment()
{
    private lateinit var trackListView: LinearLayout
    private lateinit var subtitleToggleSwitch: Switch

    /**
     * Built with this fragment and added to the player in onCreate, so the same instance can be
     * removed in onDestroy.
     */
    private val subtitleListener = SubtitleTracksListener(this)

    override  fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.media_player_settings_content_subtitle_main, container, false)
    }

    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.title = getString(R.string.subtitle)

        trackListView = view.findViewById(R.id.settings_content_subtitle_track_selector) ?: throw IllegalArgumentException("Required value was null.")
        trackListView.visibility = if (isSubtitleVisible()) View.VISIBLE else View.INVISIBLE

        subtitleToggleSwitch = view.findViewById(R.id.toggle_subtitle) ?: throw IllegalArgumentException("Required value was null.")
        subtitleToggleSwitch.isChecked = isSubtitleVisible()
        // The new checked value is ignored; visibility is flipped from the player's current state
        // and the switch is reset to match it. Without a MediaPlayerView the state stays false, so
        // the switch snaps back to unchecked.
        subtitleToggleSwitch.setOnCheckedChangeListener { _, _ ->
            val toggle = isSubtitleVisible()
            (playerView as? MediaPlayerView)?.subtitleVisible = !toggle
            subtitleToggleSwitch.isChecked = isSubtitleVisible()

            trackListView.visibility = if (isSubtitleVisible()) View.VISIBLE else View.INVISIBLE
        }

        // Disabled, unchecked and checked states
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
        )
        // ColorStateList takes the first matching state, so order matters: a disabled switch is
        // DKGRAY even when checked, an enabled unchecked one is GRAY, and a checked one gets the
        // appearance tint.
        val colors =  intArrayOf(
            Color.DKGRAY,
            Color.GRAY,
            MediaPlayerView.appearance.tintColor.toArgb()
        )
        val colorStateList = ColorStateList(states,colors)

        subtitleToggleSwitch.thumbTintList = colorStateList
        subtitleToggleSwitch.trackTintList = colorStateList
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        (playerView?.player as? MediaPlayer?)?.addListener(subtitleListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        (playerView?.player as? MediaPlayer?)?.removeListener(subtitleListener)
    }

    override fun onResume() {
        super.onResume()
        refreshTracks()
    }

    /**
     * Depends on trackListView, so it must run after onViewCreated; onResume meets that. With no
     * player, the existing rows are left as they are.
     */
    fun refreshTracks()
    {
        val player = (playerView?.player as? MediaPlayer?)
        player ?: return

        // Cleared first so repeated calls replace the rows instead of appending duplicates.
        trackListView.removeAllViews()

        // Row titles are numbered from 1: the track at index 0 is labelled with 1.
        val items = player.getSubtitleTracks().mapIndexed { index, track ->
            return@mapIndexed Pair(TrackView(
                requireContext(),
                resources.getString(R.string.track_number_title, index + 1),
                track.toString(),
                R.drawable.ic_checked
            ), track)
        }
        items.forEach{ (view, track) ->
            view.isSelected = track.isSelected
            // The click only asks the player to change the selection; this row's check mark is not
            // updated here, only on the next rebuild.
            view.setOnClickListener {
                if (track.isSelected) {
                    player.deselectTrack(track)
                } else {
                    player.selectTrack(track)
                }
            }
            trackListView.addView(view)
        }

        // With no subtitle tracks, the switch is disabled and therefore shows the DKGRAY state.
        subtitleToggleSwitch.isEnabled = items.isNotEmpty()
    }

    private fun isSubtitleVisible(): Boolean
    {
        return ((playerView as? MediaPlayerView?))?.subtitleVisible ?: false
    }
}
