/*
 * Base for settings pages: each resume wires the back button to pop the navigation stack and shows
 * the page title, finding both views among the fragment's ancestors.
 */
package com.peldavo.nplayer.sdk.settings

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

open class SettingsChildFragment : Fragment() {
    var title : String? = null
    private val titleView : TextView by lazy {
        requireView().findTitleView() ?: throw IllegalArgumentException("Required value was null.")
    }
    private val backButton : View by lazy {
        requireView().findBackButton() ?: throw IllegalArgumentException("Required value was null.")
    }

    override fun onResume() {
        super.onResume()

        val navController = Navigation.findNavController(requireView())
        backButton.setOnClickListener {
            navController.popBackStack()
        }

        // Hidden at the graph's start destination, where there is nothing to pop; INVISIBLE keeps
        // its space so the title does not shift.
        backButton.visibility = when(navController.previousBackStackEntry) {
            null -> View.INVISIBLE
            else -> View.VISIBLE
        }

        titleView.text = title
    }
}
