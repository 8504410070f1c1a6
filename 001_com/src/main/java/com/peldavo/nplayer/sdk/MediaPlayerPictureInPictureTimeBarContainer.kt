/*
 * Displays a white, disabled progress bar for picture-in-picture. The constructor inflates the
 * layout, registers a PictureInPictureTimeBarListener with its own UI state and binds that state
 * to the given player, which may be null. Window attach and detach are forwarded to the UI state.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.annotation.OptIn
import androidx.compose.ui.graphics.Color
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
class MediaPlayerPictureInPictureTimeBarContainer(context: Context, player: MediaPlayer?) : LinearLayout(context) {

	private val uiState: MediaPlayerControlUiState = MediaPlayerControlUiState(context)
	internal val timeBar: TimeBar

	init {
		val listener = PictureInPictureTimeBarListener(this)
		LayoutInflater.from(context).inflate(R.layout.media_player_picture_in_picture_time_bar_container, this, true)
		timeBar = requireNotNull(findViewById<TimeBar>(R.id.controls_progress))
		timeBar.setColor(Color.White)
		timeBar.isEnabled = false
		uiState.addListener(listener)
		// The player is set after addListener, so the listener is already registered when the
		// player is bound.
		uiState.player = player
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		uiState.onAttachedToWindow()
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		uiState.onDetachedFromWindow()
	}

}
