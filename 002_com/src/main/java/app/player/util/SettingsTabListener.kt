/*
 * Keeps the settings dialog's title bar and tab icon tint in step with the TabLayout selection. On
 * select, it shows the tab's text as the title unless the tab's nested navigation has moved past
 * its start destination, and it tints the icon with the dialog's tintColor. On unselect it clears
 * the tint. On reselect it takes one navigation step up inside the tab and hides the back button.
 * The dialog is held weakly, and each callback returns early once it is gone.
 */
package app.player.util

import android.view.View
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.tabs.TabLayout
import com.peldavo.nplayer.sdk.settings.SettingsDialogFragment
import java.lang.ref.WeakReference

class SettingsTabListener(fragment: SettingsDialogFragment) : TabLayout.OnTabSelectedListener {

    private val fragmentRef = WeakReference(fragment)

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab ?: return
        val fragment = fragmentRef.get() ?: return
        // The tab position indexes the dialog's tabs list directly, so the tabs and that list must
        // stay in the same order.
        val tabInfo = fragment.tabs[tab.position]
        if (tabInfo.contentView.isResumed) {
            // The content fragment's first child must be its NavHostFragment; an empty child list
            // throws and any other type fails the cast.
            val navHostFragment = tabInfo.contentView.childFragmentManager.fragments.first() as NavHostFragment
            val navController = navHostFragment.navController
            val currentDestination = navController.currentDestination
            // Only at the start destination is the tab text written; otherwise the title bar is
            // left unchanged.
            if (currentDestination != null && currentDestination.id == navController.graph.startDestinationId) {
                fragment.titleBar.text = tab.text
            }
        } else {
            // A content fragment that isn't resumed is not inspected, and the tab text is used
            // directly.
            fragment.titleBar.text = tab.text
        }
        // SRC_IN replaces the icon's colours with the tint colour while keeping the icon's alpha
        // shape.
        tab.icon?.setColorFilter(
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                fragment.tintColor,
                BlendModeCompat.SRC_IN
            )
        )
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.icon?.clearColorFilter()
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        tab ?: return
        val fragment = fragmentRef.get() ?: return
        val tabInfo = fragment.tabs[tab.position]
        val navHostFragment = tabInfo.contentView.childFragmentManager.fragments.first() as NavHostFragment
        // Reselecting a tab acts as a back step within that tab's own navigation graph.
        navHostFragment.findNavController().navigateUp()
        // The back button is hidden after every reselect, whatever navigateUp did.
        fragment.backButton.visibility = View.INVISIBLE
    }

}
