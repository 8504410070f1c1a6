/*
 * Supplies the title TextView from a settings child fragment's view, and throws if the view isn't
 * created yet or has no title view.
 */
package app.player.util

import android.widget.TextView
import com.peldavo.nplayer.sdk.settings.SettingsChildFragment
import com.peldavo.nplayer.sdk.settings.findTitleView

class TitleViewProvider(private val fragment: SettingsChildFragment) : () -> TextView {
    override fun invoke(): TextView {
        return requireNotNull(fragment.requireView().findTitleView())
    }
}
