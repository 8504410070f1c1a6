/*
 * Shows a transparent, undimmed settings dialog over a player view, with one tab for each kind of
 * track the player has: video, audio and subtitle, in that order, each skipped when its track list
 * is empty. Each tab owns a SettingsFragment hosting its own navigation graph. The ViewPager2
 * pages and the TabLayout tabs are both driven by tabItems, and TabLayoutMediator keeps them in
 * step. The player view arrives only through the constructor, so an instance made with the
 * no-argument constructor, as the fragment manager does when re-creating fragments, dismisses
 * itself at once.
 */
package com.peldavo.nplayer.sdk.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.media3.ui.PlayerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.R
import settings.ui.SettingsTab
import settings.ui.SettingsTabListener

internal class SettingsDialogFragment : DialogFragment {
    /**
     * Not kept in saved state, so it stays null after re-creation.
     */
    var _playerView: PlayerView? = null
    val playerView: PlayerView?
        get() = _playerView
    /**
     * Lazy, so a fragment is built only for a tab that is actually added; the pager then reuses
     * this same instance.
     */
    private val videoSettingsFragment: SettingsFragment by lazy { createVideoSettingsFragment() }
    private val audioSettingsFragment: SettingsFragment by lazy { createAudioSettingsFragment() }
    private val subtitleSettingsFragment: SettingsFragment by lazy { createSubtitleSettingsFragment() }
    internal lateinit var backButton: ImageView
    internal lateinit var titleView: TextView
    private lateinit var contentView: ViewPager2
    private lateinit var tabLayout: TabLayout
    internal val tabItems = arrayListOf<SettingsTab>()
    private val tabSelectedListener = SettingsTabListener(this)

    /**
     * The shared appearance tint, converted from a Compose color to an ARGB int for View APIs.
     */
    internal val tintColor: Int
        get() = MediaPlayerView.appearance.tintColor.toArgb()

    constructor() : super()

    constructor(playerView: PlayerView) : this() {
        this._playerView = playerView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a player view the dialog leaves; onCreateView also returns null in this case, so
        // no layout is inflated.
        if (playerView == null) {
            dismissAllowingStateLoss()
            return
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (playerView == null) {
            return null
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.media_player_settings_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // tabItems must be filled before the adapter is set below, because the adapter's item
        // count and the mediator's tab setup read it by position; with no video tracks, for
        // example, position 0 is audio and position 1 is subtitle.
        if (requireMediaPlayer().getVideoTracks().isNotEmpty()) {
            tabItems.add(
                SettingsTab(
                    videoSettingsFragment,
                    R.drawable.ic_settings_video,
                    R.string.video
                )
            )
        }

        if (requireMediaPlayer().getAudioTracks().isNotEmpty()) {
            tabItems.add(
                SettingsTab(
                    audioSettingsFragment,
                    R.drawable.ic_settings_audio,
                    R.string.audio
                )
            )
        }

        if (requireMediaPlayer().getSubtitleTracks().isNotEmpty()) {
            tabItems.add(
                SettingsTab(
                    subtitleSettingsFragment,
                    R.drawable.ic_settings_subtitle,
                    R.string.subtitle
                )
            )
        }

        titleView = requireNotNull(view.findViewById<TextView>(R.id.settings_title))
        backButton = requireNotNull(view.findViewById<ImageView>(R.id.settings_back_button))
        contentView = requireNotNull(view.findViewById<ViewPager2>(R.id.settings_view_pager))
        contentView.adapter = ViewPagerAdapter(this)
        tabLayout = requireNotNull(view.findViewById<TabLayout>(R.id.settings_tab_layout))
        tabLayout.addOnTabSelectedListener(tabSelectedListener)
        // autoRefresh is true so tabs are rebuilt when the adapter's data changes; smoothScroll is
        // false so tapping a tab switches pages without animating through the ones between.
        val mediator = TabLayoutMediator(tabLayout, contentView, true, false) { tab, position ->
            configureTab(tab, position)
        }
        mediator.attach()

        tabLayout.setSelectedTabIndicatorColor(MediaPlayerView.appearance.tintColor.toArgb())
        tabLayout.setTabIconTint(ColorStateList.valueOf(Color.GRAY))
        // Unselected tabs are gray while the selected tab's text uses the tint, matching the
        // indicator.
        tabLayout.setTabTextColors(Color.GRAY, MediaPlayerView.appearance.tintColor.toArgb())
    }

    fun show(manager: FragmentManager) {
        show(manager, "SettingsDialog")
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        tab.icon = resources.getDrawable(tabItems[position].iconResId, context?.theme)
        tab.text = getString(tabItems[position].textResId)
    }

    /**
     * Throws IllegalStateException when the player view has no player or its player is not a
     * MediaPlayer.
     */
    private fun requireMediaPlayer() : MediaPlayer {
        return playerView?.player as? MediaPlayer
            ?: throw IllegalStateException("Required value was null.")
    }

    inner class ViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int {
            return tabItems.size
        }

        /**
         * Returns the tab's existing fragment rather than a new one, so each position always maps
         * to the same lazily built instance.
         */
        override fun createFragment(position: Int): Fragment {
            return tabItems[position].contentView
        }
    }

    companion object {
        /**
         * Each factory binds a SettingsFragment to the navigation graph for its tab.
         */
        private fun createVideoSettingsFragment(): SettingsFragment {
            return SettingsFragment(R.navigation.video_settings)
        }

        private fun createAudioSettingsFragment(): SettingsFragment {
            return SettingsFragment(R.navigation.audio_settings)
        }

        private fun createSubtitleSettingsFragment(): SettingsFragment {
            return SettingsFragment(R.navigation.subtitle_settings)
        }
    }
}
