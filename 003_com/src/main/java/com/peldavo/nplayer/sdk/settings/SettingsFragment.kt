/*
 * Hosts one navigation graph inside a NavHostFragment from its layout; the graph id comes only
 * through the constructor. With the no-argument constructor it has no graph, returns no view and
 * so skips onViewCreated, leaving an empty page.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.NavigationRes
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.peldavo.nplayer.sdk.R

class SettingsFragment : Fragment {
    private var navGraphResId : Int? = null

    constructor() : super()

    constructor(@NavigationRes graphResId: Int) : this() {
        this.navGraphResId = graphResId
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (navGraphResId == null) {
            return null
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.media_player_settings_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navGraphResId?.let {
            // The layout must contain a NavHostFragment with this id, or the cast throws. Setting
            // the graph shows its start destination, where the child pages hide their back button.
            val navHostFragment = childFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            navHostFragment.navController.setGraph(it)
        }
    }
}
