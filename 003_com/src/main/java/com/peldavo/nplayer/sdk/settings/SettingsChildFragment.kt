/*
 * Base for pages inside a settings navigation graph: on every resume it writes the subclass's
 * title into the header and wires the back button to pop the graph's back stack. Subclasses must
 * set title before onResume, as the audio pages do in onViewCreated.
 */
package com.peldavo.nplayer.sdk.settings

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController

internal open class SettingsChildFragment : Fragment() {
    open var title: String? = null
    // Reached through the enclosing dialog: a pager page may resume while detached from it.
    private val dialog by lazy { generateSequence(parentFragment) { it.parentFragment }.filterIsInstance<SettingsDialogFragment>().first() }
    private val titleView: TextView get() = dialog.titleView
    private val backButton: View get() = dialog.backButton

    override fun onResume() {
        super.onResume()
        val navController = requireView().findNavController()
        backButton.setOnClickListener { navigateBack(navController) }
        // Hidden at the graph's start destination, where there is nothing to pop; INVISIBLE keeps
        // its space in the layout.
        backButton.visibility = if (navController.previousBackStackEntry != null) View.VISIBLE else View.INVISIBLE
        titleView.text = title
    }

    private fun navigateBack(controller: NavController) {
        controller.popBackStack()
    }
}
