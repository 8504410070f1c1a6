/*
 * Hosts video playback and swaps in control and info overlay views, routing gestures and player
 * events through one PlayerGestureListener. Attaching a player registers that listener and creates
 * the default overlays by reflection from the companion's class fields, so those classes need a
 * public constructor that takes a Context. Replacing an overlay tears down the old view, gives the
 * new one the player, adds it to its container and then calls onCreate. D-pad left and right begin
 * and end seeks, and key repeats are debounced so that one seek spans a held key.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.view.KeyEvent
import android.view.View
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.peldavo.nplayer.sdk.extensions.activity
import com.peldavo.nplayer.sdk.extensions.removeFromParent

@OptIn(UnstableApi::class)
class MediaPlayerView(context: Context) : MediaPlayerBaseView(context) {

	internal var controlView: MediaPlayerControlView? = null
		private set
	internal var infoView: MediaPlayerInfoView? = null
		private set
	private val componentListener = PlayerGestureListener(this)
	private val gestureDetector = MediaPlayerGestureDetector(context, componentListener)
	private var pendingKeyUp: Runnable? = null
	private var pendingKeyCode = KeyEvent.KEYCODE_UNKNOWN

	init {
		setControllerAutoShow(false)
		showController()
		setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
		setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
		// System UI is shown while the controller is visible and hidden otherwise, and nothing
		// happens if the context has no activity window.
		setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
			if (visibility == View.VISIBLE) {
				context.activity()?.window?.let { it.showSystemUi() }
			} else {
				context.activity()?.window?.let { it.hideSystemUi() }
			}
		})
	}

	internal fun setControlView(controlView: MediaPlayerControlView?) {
		this.controlView?.onDestroy()
		this.controlView?.removeFromParent()
		this.controlView = controlView
		this.controlView?.delegate = componentListener
		// The player is set before onCreate, so the new view can use it when it is created.
		this.controlView?.setPlayer(player)
		controlContainerView.addView(this.controlView)
		this.controlView?.resizeMode = resizeMode
		this.controlView?.onCreate()
		this.controlView?.parent?.requestFitSystemWindows()
	}

	private fun setInfoView(infoView: MediaPlayerInfoView?) {
		this.infoView?.onDestroy()
		this.infoView?.removeFromParent()
		this.infoView = infoView
		this.infoView?.setPlayer(player)
		infoContainerView.addView(this.infoView)
		this.infoView?.onCreate()
		this.infoView?.parent?.requestFitSystemWindows()
	}

	internal fun isScreenLocked(): Boolean {
		return controlView is MediaPlayerLockScreenView
	}

	override fun onAttachedToPlayer(player: MediaPlayer) {
		this.player?.addListener(componentListener)
		setControlView(defaultControlViewClass.getConstructor(Context::class.java).newInstance(context))
		setInfoView(defaultInfoViewClass.getConstructor(Context::class.java).newInstance(context))
	}

	override fun onDetachedFromPlayer(player: MediaPlayer) {
		this.player?.removeListener(componentListener)
	}

	override fun performClick(): Boolean {
		return false
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		// A first key-down starts a seek. While a release is pending, only the same key is
		// accepted, and it just cancels the pending release so the seek continues.
		if (pendingKeyUp == null) {
			when (keyCode) {
				KeyEvent.KEYCODE_DPAD_LEFT -> player?.beginSeekTo(MediaPlayer.SeekDirection.Back)
				KeyEvent.KEYCODE_DPAD_RIGHT -> player?.beginSeekTo(MediaPlayer.SeekDirection.Forward)
				else -> return false
			}
		} else if (keyCode == pendingKeyCode) {
			removeCallbacks(pendingKeyUp)
		} else {
			return false
		}
		// Key repeats postpone the key-up handling until no further key-down arrives
		pendingKeyCode = keyCode
		// If no key-down arrives within 100 ms, this runnable ends the seek through onKeyUp. For
		// example, repeats every 50 ms keep rescheduling it until the key stops repeating.
		pendingKeyUp = Runnable {
			onKeyUp(keyCode, event)
			pendingKeyUp = null
		}.also { postDelayed(it, 100) }
		return true
	}

	override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
		// A real key-up cancels the delayed release before it ends the seek itself.
		if (pendingKeyUp != null && keyCode == pendingKeyCode) {
			removeCallbacks(pendingKeyUp)
			pendingKeyUp = null
		}
		when (keyCode) {
			KeyEvent.KEYCODE_DPAD_LEFT -> {
				player?.endSeekTo(MediaPlayer.SeekDirection.Back)
				return true
			}
			KeyEvent.KEYCODE_DPAD_RIGHT -> {
				player?.endSeekTo(MediaPlayer.SeekDirection.Forward)
				return true
			}
			// Space toggles between play and pause, then still falls through to the superclass.
			KeyEvent.KEYCODE_SPACE -> if (player?.isPlaying == true) player?.pause() else player?.play()
		}
		return super.onKeyUp(keyCode, event)
	}

	override fun onVideoZoomChange(scaleFactor: Float) {
		infoView?.onVideoZoomChange(scaleFactor)
	}

	companion object {

		var appearance = MediaPlayerViewAppearance.shared

		internal var defaultControlViewClass: Class<out MediaPlayerControlView> = MediaPlayerClassicControlView::class.java
		internal var defaultInfoViewClass: Class<out MediaPlayerInfoView> = MediaPlayerClassicInfoView::class.java
	}

}
