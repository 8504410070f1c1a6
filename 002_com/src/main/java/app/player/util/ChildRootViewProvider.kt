/*
 * Supplies the back button from a settings child fragment's view, and throws if the view isn't
 * created yet or has no back button.
 */
package app.player.util

import android.view.View
import com.peldavo.nplayer.sdk.settings.SettingsChildFragment
import com.peldavo.nplayer.sdk.settings.findBackButton

class ChildRootViewProvider(private val fragment: SettingsChildFragment) : () -> View {
    override fun invoke(): View {
        return requireNotNull(fragment.requireView().findBackButton())
    }
}
