/*
 * Serves as the base for screens inside the settings dialog. A subclass sets `title`, and on every
 * resume that text is written into a title view and a back button is wired up. Both views are
 * found among the ancestors of this fragment's view. The back button pops the navigation back
 * stack and is hidden on the root screen.
 */
package com.peldavo.nplayer.sdk.settings

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation

open class SettingsChildFragment : Fragment() {
  var title: String? = null
  // Title and back button live in the enclosing settings dialog, not in this fragment's view
  private val titleView: TextView by lazy { requireNotNull(findTitleView(requireView())) }
  /**
   * Resolved once, on first use in onResume. It throws if no ancestor holds the button.
   */
  private val backButton: View by lazy { requireNotNull(findBackButton(requireView())) }

  override fun onResume() {
    super.onResume()
    val navController = Navigation.findNavController(requireView())
    backButton.setOnClickListener { onBackClicked(navController, it) }
    // INVISIBLE rather than GONE, so the title keeps its position on the root screen.
    backButton.visibility =
      if (navController.previousBackStackEntry == null) View.INVISIBLE else View.VISIBLE
    titleView.text = title
  }

  private fun onBackClicked(navController: NavController, view: View) {
    navController.popBackStack()
  }
}
