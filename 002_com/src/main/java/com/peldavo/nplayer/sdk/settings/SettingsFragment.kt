package com.peldavo.nplayer.sdk.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.peldavo.nplayer.sdk.R

// Walks up the view's ancestors until one of them holds the settings back button
internal fun findBackButton(view: View): View? {
  // Returns null once an ancestor is not a ViewGroup or the top is reached; each step also
  // searches the siblings' subtrees.
  val parent = view.parent as? ViewGroup
  return parent?.let {
    it.findViewById<View>(R.id.settings_back_button) ?: findBackButton(
      it
    )
  }
}

// Walks up the view's ancestors until one of them holds the settings title
internal fun findTitleView(view: View): TextView? {
  val parent = view.parent as? ViewGroup
  return parent?.let {
    it.findViewById<TextView>(R.id.settings_title) ?: findTitleView(
      it
    )
  }
}
