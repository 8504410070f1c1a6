/*
 * Robolectric tests of the settings dialog's track pages, run against TwoTrackPlayer, a
 * SimpleBasePlayer fake that offers two language tracks per MIME type. open wraps the fake in
 * MediaPlayer and MediaPlayerView, loads its playlist and shows the dialog. The tests then click
 * TrackView rows found by walking the view tree, and check both the fake's overrides and the rows
 * the dialog redraws. Each click is followed by idle so the dialog's main-looper work runs first.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import com.google.android.material.tabs.TabLayout
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsDialogFragmentTest {
    /** Two one-track groups of each kind; of each kind the overridden group (else the first) is the selected one, unless none [selects]. */
    private class TwoTrackPlayer(vararg mimes: String, val selects: Boolean) : SimpleBasePlayer(Looper.getMainLooper()) {
        /**
         * Groups are ordered by mime, then en before fr, and each id joins mime and language. For
         * AAC and VTT, indices 0 to 3 are AAC en, AAC fr, VTT en and VTT fr.
         */
        val groups = mimes.flatMap { mime -> listOf("en", "fr").map { TrackGroup("$mime $it", Format.Builder().setSampleMimeType(mime).setLanguage(it).build()) } }
        private var params = TrackSelectionParameters.DEFAULT
        private var loaded = false

        /**
         * Until load is called, the playlist is empty and no tracks exist. invalidateState makes
         * SimpleBasePlayer call getState again, so the item appears.
         */
        fun load() { loaded = true; invalidateState() }

        override fun getState(): State {
            // For each track type, the chosen group is the first one with an override in params,
            // else the first group of that type. For example, after an override on AAC fr, with
            // VTT also present, chosen holds AAC fr and VTT en.
            val chosen = groups.groupBy { it.type }.values.map { kind -> kind.firstOrNull { it in params.overrides } ?: kind[0] }
            // A group is marked selected only when selects is true and the group was chosen. With
            // selects false, no track of any kind is selected.
            val tracks = Tracks(groups.map { Tracks.Group(it, false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(selects && it in chosen)) })
            return State.Builder()
                .setAvailableCommands(Player.Commands.Builder().addAll(Player.COMMAND_GET_TRACKS, Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS, Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE).build())
                .setPlaylist(if (loaded) listOf(MediaItemData.Builder("item").setTracks(tracks).build()) else emptyList())
                .setTrackSelectionParameters(params)
                .build()
        }

        override fun handleSetTrackSelectionParameters(trackSelectionParameters: TrackSelectionParameters): ListenableFuture<*> {
            // The fake only stores the parameters and completes the future at once. The next
            // getState derives the selections from the new overrides.
            params = trackSelectionParameters
            return Futures.immediateVoidFuture()
        }
    }

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private lateinit var playerView: MediaPlayerView

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Depth-first, left-to-right walk that collects every TrackView, so the result follows
     * on-screen order. A TrackView's own children are not searched.
     */
    private fun rows(view: View): List<TrackView> = when (view) {
        is TrackView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun TrackView.title() = (((getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString()

    /** Opens the dialog over a player holding two tracks of each of [mimes]' kinds; returns the fake and the dialog's view. */
    private fun open(vararg mimes: String, selects: Boolean = true): Pair<TwoTrackPlayer, View> {
        val fake = TwoTrackPlayer(*mimes, selects = selects)
        playerView = MediaPlayerView(activity).also { it.player = MediaPlayer(fake, activity) }
        // The playlist is loaded only after the fake is wrapped, so the item and its tracks arrive
        // as a state change rather than as initial state.
        fake.load()
        val dialog = SettingsDialogFragment(playerView)
        dialog.show(activity.supportFragmentManager)
        idle()
        return fake to dialog.requireView()
    }

    /** Main page row -> selector -> second track -> back on the main page, which names the new track. */
    private fun selectSecondThroughSelector(mime: String) {
        val (fake, root) = open(mime)
        assertEquals(listOf("Track 1"), rows(root).map { it.title() })
        rows(root).single().performClick()
        idle()
        val choices = rows(root)
        // After the click, the page shows the selector with both tracks. The first track, still
        // the fake's chosen one, is marked selected.
        assertEquals(listOf(true, false), choices.map { it.isSelected })
        choices[1].performClick()
        idle()
        // groups[1] is the fr track of the single mime, so clicking the second row must leave
        // exactly that override.
        assertEquals(setOf(fake.groups[1]), fake.trackSelectionParameters.overrides.keys)
        assertEquals(listOf("Track 2"), rows(root).map { it.title() })
    }

    @Test
    fun audioTabSelectsTheSecondTrack() = selectSecondThroughSelector(MimeTypes.AUDIO_AAC)

    @Test
    fun audioPageWithNoSelectedTrackShowsNoRow() {
        val (_, root) = open(MimeTypes.AUDIO_AAC, selects = false)
        assertEquals(emptyList<TrackView>(), rows(root))
    }

    @Test
    fun videoTabSelectsTheSecondTrack() = selectSecondThroughSelector(MimeTypes.VIDEO_H264)

    @Test
    fun subtitleTabSelectsTheSecondTrackAndHidesSubtitles() {
        val (fake, root) = open(MimeTypes.AUDIO_AAC, MimeTypes.TEXT_VTT)
        // The Subtitles page comes second, after Audio, and resumes when its tab is selected.
        root.findViewById<TabLayout>(R.id.settings_tab_layout)!!.getTabAt(1)!!.select()
        idle()
        assertEquals(activity.getString(R.string.subtitle), root.findViewById<TextView>(R.id.settings_title)!!.text.toString())
        val list = root.findViewById<View>(R.id.settings_content_subtitle_track_selector)!!
        rows(list)[1].performClick()
        idle()
        // groups[3] is the fr VTT group, which is the second subtitle track.
        assertEquals(setOf(fake.groups[3]), fake.trackSelectionParameters.overrides.keys)
        assertEquals(listOf(false, true), rows(list).map { it.isSelected })
        root.findViewById<Switch>(R.id.toggle_subtitle)!!.performClick()
        assertFalse(playerView.subtitleVisible)
    }
}
