/*
 * Callback for a long press that receives the pressed view.
 */
package com.peldavo.nplayer.sdk.extensions

import android.view.View

interface OnLongPressListener {
    fun onLongPress(view: View)
}
