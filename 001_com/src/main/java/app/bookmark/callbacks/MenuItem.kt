/*
 * Pairs a lazily built menu view with its setup hook and click action.
 */
package app.bookmark.callbacks

import android.view.View

internal data class MenuItem(
    val view: Lazy<View>,
    val onCreated: (View) -> Unit,
    val onClick: () -> Unit
)
