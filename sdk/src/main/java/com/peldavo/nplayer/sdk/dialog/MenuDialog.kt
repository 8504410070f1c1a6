/*
 * The control view's menu: a small undimmed dialog with one text row per entry (bookmarks,
 * playlist, picture-in-picture), opened under the menu button. Each row is built lazily by
 * MenuItemViewFactory when the dialog first lays out its content; a tap runs the entry's action,
 * which closes the menu itself.
 */
package com.peldavo.nplayer.sdk.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import app.dialog.MenuItem
import app.dialogs.MenuItemViewFactory
import com.peldavo.nplayer.sdk.R

class MenuDialog(context: Context) : Dialog(context) {
    private val items = mutableListOf<MenuItem>()

    fun addItem(title: String, onCreated: View.() -> Unit, onClick: () -> Unit) {
        items.add(MenuItem(lazy(MenuItemViewFactory(this, onCreated, onClick, title)), onCreated, onClick))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = ResourcesCompat.getDrawable(context.resources, R.drawable.dialog_bg, context.theme)
            items.forEach { addView(it.view.value) }
        })
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    /**
     * Opens the menu with its top-left corner under the anchor's bottom-left corner.
     */
    fun show(anchor: View) {
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        window?.run {
            attributes = attributes.apply {
                gravity = Gravity.TOP or Gravity.START
                x = location[0]
                y = location[1] + anchor.height
            }
        }
        show()
    }
}
