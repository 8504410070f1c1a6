/*
 * Pairs a menu entry's lazily built view with a setup hook and click action.
 */
package app.dialog

import android.view.View

data class MenuItem(
    val view: Lazy<View>,
    val onCreated: View.() -> Unit,
    val onClick: () -> Unit
)
