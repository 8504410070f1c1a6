/*
 * Builds a new clickable menu row for a MenuDialog on each invocation. The row is a LinearLayout
 * filling its parent and holding a padded, vertically centred TextView with the title. Clicks on
 * the row go to the supplied onClick, whichever view was clicked. The finished row is passed to
 * the menuItem lambda so the caller can adjust it before it is returned.
 */
package app.dialogs

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.unit.dp
import com.peldavo.nplayer.sdk.dialog.MenuDialog
import com.peldavo.nplayer.sdk.extensions.toPx

class MenuItemViewFactory(
    private val dialog: MenuDialog,
    private val menuItem: View.() -> Unit,
    private val onClick: () -> Unit,
    private val title: String,
) : () -> LinearLayout {
    private fun createLayout(): LinearLayout {
        return LinearLayout(dialog.context).also {
            it.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            // The method reference adapts the View-taking click listener to the no-argument
            // onClick.
            it.setOnClickListener(this::onViewClick)
        }.also {
            TextView(dialog.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                text = title
                gravity = Gravity.CENTER_VERTICAL
                // The same 8 dp is converted to pixels for the display density on all four sides.
                setPadding(
                    8.dp.toPx,
                    8.dp.toPx,
                    8.dp.toPx,
                    8.dp.toPx
                )
            }.also(it::addView)
        }.also {
            // Hand the finished row to the item's creation callback
            menuItem.invoke(it)
        }
    }

    private fun onViewClick(view: View) {
        onClick()
    }

    /**
     * Nothing is cached, so each call returns a separate view.
     */
    override fun invoke(): LinearLayout {
        return createLayout()
    }
}
