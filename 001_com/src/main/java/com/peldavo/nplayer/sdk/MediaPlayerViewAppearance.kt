/*
 * Holds the tint color, and the shared instance is MediaPlayerView's starting appearance.
 */
package com.peldavo.nplayer.sdk

import androidx.compose.ui.graphics.Color

data class MediaPlayerViewAppearance(

	val tintColor: Color

) {

	companion object {
		internal val shared = MediaPlayerViewAppearance(tintColor = Color(0xFF0B57D0))
	}

}
