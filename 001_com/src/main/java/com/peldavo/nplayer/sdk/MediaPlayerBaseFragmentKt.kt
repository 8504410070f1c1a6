/*
 * Sends the parameters as a Bundle fragment result under the key
 * "MediaPlayerBaseFragment.Parameters".
 */
@file:JvmName("MediaPlayerBaseFragmentKt")

package com.peldavo.nplayer.sdk

import androidx.fragment.app.FragmentManager

fun FragmentManager.load(parameters: MediaPlayerBaseFragment.Parameters) {
    this.setFragmentResult("MediaPlayerBaseFragment.Parameters", parameters.toBundle())
}
