/*
 * Shows player settings as a dialog with up to three tabs, each a SettingsFragment hosting its own
 * navigation graph with the shared SettingsArgs. onViewCreated fills the tabs list from the
 * player's track lists, then the ViewPager2 adapter and TabLayoutMediator read that list for page
 * count, fragments, icons and titles. Without args the dialog builds no view and dismisses itself.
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
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.R
import playerevents.TabItem
import playerevents.TabSelectionListener

class SettingsDialogFragment(private val args : SettingsArgs? = null) : DialogFragment() {
    inner class ViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

        /**
         * Counts the tabs filled in onViewCreated before this adapter is attached, so the count is
         * fixed once paging starts.
         */
        override fun getItemCount(): Int = tabs.size

        override fun createFragment(position: Int): Fragment = tabs[position].fragment
    }

    /**
     * Built on first use, so a dialog that the system re-creates without arguments builds none.
     */
    private val videoFragment : SettingsFragment by lazy { SettingsFragment(R.navigation.video_settings, settingsArgs) }
    private val audioFragment : SettingsFragment by lazy { SettingsFragment(R.navigation.audio_settings, settingsArgs) }
    private val subtitleFragment : SettingsFragment by lazy { SettingsFragment(R.navigation.subtitle_settings, settingsArgs) }

    /**
     * Order is video, audio, subtitle with absent kinds skipped: a stream with audio and subtitles
     * but no video has two tabs, audio at position 0.
     */
    private val tabs = arrayListOf<TabItem>()

    private val tabSelectionListener = TabSelectionListener(this)

    private lateinit var titleView : TextView
    private lateinit var backButton : ImageView
    private lateinit var viewPager : ViewPager2
    private lateinit var tabLayout : TabLayout

    /**
     * Read afresh on each access, so it follows the current shared appearance as an ARGB int.
     */
    internal val tintColor : Int
        get() = MediaPlayerView.appearance.tintColor.toArgb()

    /**
     * Throws IllegalStateException when args is null; it is only read after onCreateView returned
     * a view, which requires args.
     */
    private val settingsArgs : SettingsArgs
        get() = checkNotNull(args)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system through the no-argument constructor, it has no player view and
        // closes.
        if (args == null) {
            // Allowing state loss keeps the dismissal from throwing when the state has already
            // been saved.
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no view returned, onViewCreated is not called, so settingsArgs is never read
        // without args.
        if (args == null) {
            return null
        }
        return inflater.inflate(R.layout.media_player_settings_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A transparent window background and no dimming leave only the layout's own drawing over
        // the player.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // The attached player must be a MediaPlayer; any other player, or none, throws
        // IllegalStateException.
        val player = settingsArgs.playerView.player as? MediaPlayer ?: throw IllegalStateException("Required value was null.")
        if (player.videoTracks.isNotEmpty()) {
            tabs.add(TabItem(videoFragment, R.drawable.ic_settings_video, R.string.video))
        }

        val player2 = settingsArgs.playerView.player as? MediaPlayer ?: throw IllegalStateException("Required value was null.")
        if (player2.audioTracks.isNotEmpty()) {
            tabs.add(TabItem(audioFragment, R.drawable.ic_settings_audio, R.string.audio))
        }

        val player3 = settingsArgs.playerView.player as? MediaPlayer ?: throw IllegalStateException("Required value was null.")
        if (player3.subtitleTracks.isNotEmpty()) {
            tabs.add(TabItem(subtitleFragment, R.drawable.ic_settings_subtitle, R.string.subtitle))
        }

        titleView = view.findViewById(R.id.settings_title) ?: throw IllegalArgumentException("Required value was null.")
        backButton = view.findViewById(R.id.settings_back_button) ?: throw IllegalArgumentException("Required value was null.")
        viewPager = view.findViewById(R.id.settings_view_pager) ?: throw IllegalArgumentException("Required value was null.")
        // Set only after the tabs list is complete, since the adapter reads its size and entries.
        viewPager.adapter = ViewPagerAdapter(this)

        tabLayout = view.findViewById(R.id.settings_tab_layout) ?: throw IllegalArgumentException("Required value was null.")
        tabLayout.addOnTabSelectedListener(tabSelectionListener)
        // With auto-refresh on and smooth scroll off, selecting a tab jumps straight to its page;
        // the callback takes icon and title from the tab at the same position.
        TabLayoutMediator(tabLayout, viewPager, true,false) {
            tab, position ->
            tab.icon = resources.getDrawable(tabs[position].icon, context?.theme)
            tab.text = getString(tabs[position].title)
        }.attach()

        tabLayout.setSelectedTabIndicatorColor(MediaPlayerView.appearance.tintColor.toArgb())

        // Unselected icons and text are gray; selected text and the indicator use the appearance
        // tint.
        val unselectedTabColor = Color.GRAY
        tabLayout.tabIconTint = ColorStateList.valueOf(unselectedTabColor)
        tabLayout.setTabTextColors(unselectedTabColor, MediaPlayerView.appearance.tintColor.toArgb())
    }

    /**
     * Uses a fixed tag, so the manager can find the shown dialog by it.
     */
    fun show(manager : FragmentManager) {
        show(manager, "SettingsDialog")
    }
}
