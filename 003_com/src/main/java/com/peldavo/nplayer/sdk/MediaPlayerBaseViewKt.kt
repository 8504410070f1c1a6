/*
 * Window extensions that show or hide all system bars at once through a
 * WindowInsetsControllerCompat bound to the window's decor view.
 */
@file:JvmName("MediaPlayerBaseViewKt")

package com.peldavo.nplayer.sdk

import android.view.Window
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun Window.showSystemUi() {
    val controller = WindowInsetsControllerCompat(this, this.decorView)
    controller.show(WindowInsetsCompat.Type.systemBars())
}

fun Window.hideSystemUi() {
    val controller = WindowInsetsControllerCompat(this, this.decorView)
    controller.hide(WindowInsetsCompat.Type.systemBars())
}
