/*
 * One menu entry: a lazily built view, a MenuItemKey value and a click action.
 */
package app.dialogs

import android.view.View

data class MenuItem(
    val view: Lazy<View>,
    val onCreated: MenuItemKey,
    val onClick: () -> Unit,
)
