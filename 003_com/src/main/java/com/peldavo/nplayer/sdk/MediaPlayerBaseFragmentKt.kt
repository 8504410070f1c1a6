/*
 * Sends the parameters as a bundle fragment result under a fixed key.
 */
@file:JvmName("MediaPlayerBaseFragmentKt")

package com.peldavo.nplayer.sdk

import androidx.fragment.app.FragmentManager

fun FragmentManager.load(parameters: MediaPlayerBaseFragment.Parameters) {
    setFragmentResult("MediaPlayerBaseFragment.Parameters", parameters.toBundle())
}
