/*
 * Shows the media settings as an undimmed dialog with one tab for each kind of media the player
 * carries, checked in the order video, audio, subtitle. Each tab hosts a SettingsFragment with its
 * own navigation graph, and all of them share the same SettingsArgs. onViewCreated fills `tabs`
 * first. The ViewPager2 adapter and the TabLayoutMediator then read that list for the page count,
 * the pages, and each tab's icon and label. A dialog that the system re-creates without arguments
 * dismisses itself in onCreate and inflates no view.
 */
package com.peldavo.nplayer.sdk.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.player.util.SettingsTab
import app.player.util.SettingsTabListener
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.peldavo.nplayer.sdk.MediaPlayerView
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.extensions.hasAudio
import com.peldavo.nplayer.sdk.extensions.hasSubtitle
import com.peldavo.nplayer.sdk.extensions.hasVideo

class SettingsDialogFragment(
  private val args: SettingsArgs? = null
) : DialogFragment() {
  /**
   * One navigation graph per tab, all working on the same settingsArgs. Built on first use, so a
   * dialog that the system re-creates without arguments builds none.
   */
  val videoFragment by lazy { SettingsFragment(R.navigation.video_settings, settingsArgs) }
  val audioFragment by lazy { SettingsFragment(R.navigation.audio_settings, settingsArgs) }
  val subtitleFragment by lazy { SettingsFragment(R.navigation.subtitle_settings, settingsArgs) }
  /**
   * Tab positions follow the order in which tabs are added. For example, a player with audio and
   * subtitles but no video gets audio at position 0 and subtitle at position 1.
   */
  val tabs = ArrayList<SettingsTab>()
  private val tabSelectionListener = SettingsTabListener(this)

  private lateinit var titleView: TextView
  private lateinit var backButton: ImageView
  private lateinit var contentView: ViewPager2
  private lateinit var tabLayout: TabLayout

  /**
   * Read on every access, so it always reflects the current appearance.
   */
  internal val tintColor: Int
    get() = MediaPlayerView.appearance.tintColor.toArgb()

  /**
   * Throws IllegalStateException when args is null. Returning a null view in onCreateView keeps
   * onViewCreated, and with it this getter, from running in that case.
   */
  private val settingsArgs: SettingsArgs
    get() = checkNotNull(args)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Re-created by the system through the no-argument constructor, it has no player view and
    // closes.
    if (args == null) {
      // Unlike dismiss, this does not throw if the fragment state has already been saved.
      dismissAllowingStateLoss()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    if (args == null) {
      return null
    }
    return inflater.inflate(
      R.layout.media_player_settings_dialog_fragment,
      container,
      false
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // With a transparent window background and no dimming, only the inflated layout is drawn and
    // the player behind stays at full brightness.
    dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog?.window?.clearFlags(FLAG_DIM_BEHIND)
    // Throws if the player view holds no player. The same check repeats for each media kind.
    if (checkNotNull(settingsArgs.playerView.player).hasVideo) {
      tabs.add(
        SettingsTab(
          videoFragment,
          R.drawable.ic_settings_video,
          R.string.video
        )
      )
    }
    if (checkNotNull(settingsArgs.playerView.player).hasAudio) {
      tabs.add(
        SettingsTab(
          audioFragment,
          R.drawable.ic_settings_audio,
          R.string.audio
        )
      )
    }
    if (checkNotNull(settingsArgs.playerView.player).hasSubtitle) {
      tabs.add(
        SettingsTab(
          subtitleFragment,
          R.drawable.ic_settings_subtitle,
          R.string.subtitle
        )
      )
    }
    titleView =
      requireNotNull(view.findViewById(R.id.settings_title))
    backButton =
      requireNotNull(view.findViewById(R.id.settings_back_button))
    contentView =
      requireNotNull(view.findViewById(R.id.settings_view_pager))
    // Set only after tabs is filled, because getItemCount returns tabs.size.
    contentView.adapter = ViewPagerAdapter(this)
    tabLayout =
      requireNotNull(view.findViewById(R.id.settings_tab_layout))
    tabLayout.addOnTabSelectedListener(tabSelectionListener)
    // autoRefresh is true, so configureTab runs again when the adapter's data changes.
    // smoothScroll is false, so tapping a tab jumps straight to its page.
    TabLayoutMediator(tabLayout, contentView, true, false) { tab, position ->
      configureTab(tab, position)
    }.attach()
    tabLayout.setSelectedTabIndicatorColor(
      MediaPlayerView.appearance.tintColor.toArgb()
    )
    // Icons stay gray in every state, while the text and indicator of the selected tab use the
    // tint color.
    tabLayout.setTabIconTint(ColorStateList.valueOf(Color.GRAY))
    tabLayout.setTabTextColors(
      Color.GRAY, MediaPlayerView.appearance.tintColor.toArgb()
    )
  }

  fun show(manager: FragmentManager) {
    // A fixed tag lets the dialog be found in the fragment manager under one name.
    show(manager, "SettingsDialog")
  }

  private fun configureTab(tab: TabLayout.Tab, position: Int) {
    tab.icon =
      resources.getDrawable(tabs[position].iconResId, context?.theme)
    tab.text = getString(tabs[position].textResId)
  }

  private inner class ViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int {
      return tabs.size
    }

    override fun createFragment(position: Int): Fragment {
      // Returns the fragment stored in the tab, the same lazily built instance for a given
      // position, rather than creating a new one.
      return tabs[position].contentView
    }
  }
}
