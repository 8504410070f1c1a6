/*
 * Helpers shared by the settings screens. The two find functions climb from a view through its
 * ancestors to locate the back button and title that sit outside a content page. playerView climbs
 * parent fragments to the enclosing SettingsDialogFragment and returns that dialog's player view.
 */
package com.peldavo.nplayer.sdk.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.media3.ui.PlayerView
import com.peldavo.nplayer.sdk.R

// Walks up the view hierarchy until an ancestor contains the back button.
internal fun findBackButton(view: View): View?
{
    val parent = view.parent as? ViewGroup ?: return null

    // Each ancestor's whole subtree is searched, so siblings and cousins of the start view match;
    // null comes back only after the root is passed.
    return parent.findViewById(R.id.settings_back_button) ?: findBackButton(parent)
}

// Walks up the view hierarchy until an ancestor contains the title view.
internal fun findTitleView(view: View): TextView?
{
    val parent = view.parent as? ViewGroup ?: return null

    return parent.findViewById(R.id.settings_title) ?: findTitleView(parent)
}

internal val Fragment.playerView: PlayerView?
    get() {
        var parent = parentFragment

        // Yields null when no ancestor fragment is a SettingsDialogFragment, for example while the
        // fragment is detached.
        while(parent != null) {
            if (parent is SettingsDialogFragment) {
                return (parent as SettingsDialogFragment).playerView
            }
            parent = parent.parentFragment
        }

        return null
    }
