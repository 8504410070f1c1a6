package com.peldavo.nplayer.sdk.extensions

import android.content.res.Resources

import androidx.compose.ui.unit.Dp

/**
 * convert [Dp] to pixels
 */
val Dp.toPx: Int
    get() =
        (this * Resources.getSystem().displayMetrics.density).value.toInt()
