/*
 * Window extensions that show or hide all system bars together, through a
 * WindowInsetsControllerCompat built on the window's decor view.
 */
@file:JvmName("MediaPlayerBaseViewKt")

package com.peldavo.nplayer.sdk

import android.view.Window
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal fun Window.showSystemUi() {
    return WindowInsetsControllerCompat(this, decorView).let { controller ->
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

internal fun Window.hideSystemUi() {
    return WindowInsetsControllerCompat(this, decorView).let { controller ->
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}
