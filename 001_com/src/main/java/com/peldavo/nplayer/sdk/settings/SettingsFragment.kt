package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.NavigationRes
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.peldavo.nplayer.sdk.R

/**
 * Each tab hosts one navigation graph, and its start destination receives settingArgs under
 * "info". Re-created by the system through the no-argument constructor, it has no graph and shows
 * no view.
 */
class SettingsFragment(@NavigationRes private val graphResId : Int = 0, private val settingArgs: SettingsArgs? = null) : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (settingArgs == null) {
            return null
        }
        return inflater.inflate(R.layout.media_player_settings_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if nav_host_fragment is not a NavHostFragment.
        val navHostFragment = childFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController

        // "info" with putSerializable matches what fromBundle reads.
        val settingsArgsBundle = Bundle().apply { putSerializable("info", settingArgs) }
        navController.setGraph(graphResId, settingsArgsBundle)
    }
}

// Searches the ancestors of this view for the settings back button.
fun View.findBackButton(): View? {
    // This checks the parent's subtree, then moves up a level. It returns null once a parent is
    // not a ViewGroup.
    return when(this.parent) {
        is ViewGroup -> {
            ((this.parent as ViewGroup).findViewById<View>(R.id.settings_back_button)) ?: (this.parent as ViewGroup).findBackButton()
        }
        else -> null
    }
}

// Searches the ancestors of this view for the settings title.
fun View.findTitleView() : TextView? {
    return when(this.parent) {
        is ViewGroup -> {
            ((this.parent as ViewGroup).findViewById<TextView>(R.id.settings_title)) ?: (this.parent as ViewGroup).findTitleView()
        }
        else -> null
    }
}
