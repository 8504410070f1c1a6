/*
 * Pairs a settings tab's content fragment with its icon and title resources.
 */
package settings.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.peldavo.nplayer.sdk.settings.SettingsFragment

data class SettingsTab(val contentView: SettingsFragment, @DrawableRes val iconResId: Int, @StringRes val textResId: Int)
