/*
 * Describes one settings tab: its content fragment and the resource IDs of its icon and label.
 */
package app.player.util

import androidx.fragment.app.Fragment

data class SettingsTab(
    val contentView: Fragment,
    val iconResId: Int,
    val textResId: Int,
)
