/*
 * Reacts to settings tab selection. Selecting a tab sends its title to the dialog's title bar and
 * tints its icon, unselecting clears the tint, and reselecting steps that tab's navigation back
 * one screen.
 */
package settings.ui

import android.view.View
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.tabs.TabLayout
import com.peldavo.nplayer.sdk.settings.SettingsDialogFragment
import java.lang.ref.WeakReference

internal class SettingsTabListener(fragment: SettingsDialogFragment) : TabLayout.OnTabSelectedListener {
    val fragment : WeakReference<SettingsDialogFragment> = WeakReference(fragment)

    override fun onTabSelected(tab: TabLayout.Tab?) {
        fragment.get()?.run {
            if (tab == null) { return }
            tabItems[tab.position].contentView.run {
                // A fragment that is not resumed skips the navigation check and always takes the
                // tab text.
                if (isResumed) {
                    // Only show the tab title while the tab's navigation is at its start screen
                    val navController =  (childFragmentManager.fragments.first() as NavHostFragment).navController
                    navController.currentDestination?.let {
                        if (it.id == navController.graph.startDestinationId) {
                            titleView.text = tab.text
                        }
                    }
                } else {
                    titleView.text = tab.text
                }
            }

            // SRC_IN replaces the icon's colors with tintColor but keeps its shape.
            tab.icon?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                tintColor,
                BlendModeCompat.SRC_IN)
            )
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.icon?.clearColorFilter()
    }

    /**
     * Reselection moves up one destination and then hides the back button.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
        if (tab == null) { return }
        fragment.get()?.run {
            val content = tabItems[tab.position].contentView
            val navHost = content.childFragmentManager.fragments.first() as NavHostFragment
            navHost.findNavController().navigateUp()
            backButton.visibility = View.INVISIBLE
        }
    }

}
