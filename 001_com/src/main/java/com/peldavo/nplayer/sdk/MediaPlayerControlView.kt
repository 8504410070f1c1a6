/*
 * A FrameLayout base for player controls that holds its player as a MediaPlayer, wrapping any
 * other Player, and forwards each control action to an optional delegate. Subclasses override the
 * empty lifecycle and seek-gesture hooks.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import java.time.Duration

@OptIn(UnstableApi::class)
open class MediaPlayerControlView(context: Context) : FrameLayout(context) {

    /**
     * While this is null, resizeMode changes and every forwarding method do nothing.
     */
    internal var delegate: MediaPlayerControlDelegate? = null

    private var mediaPlayerField: MediaPlayer? = null
    /**
     * The unwrapped player, remembered so that passing the same one again does not build a second
     * MediaPlayer wrapper.
     */
    private var sourcePlayer: Player? = null
    // Raises IllegalStateException.
    val mediaPlayer: MediaPlayer get() = checkNotNull(mediaPlayerField)

    /**
     * The value is stored even without a delegate, but it is forwarded only to a delegate present
     * at the moment it is set.
     */
    var resizeMode: Int = 0
        get() = field
        set(value) {
            field = value
            delegate?.doSetResizeMode(value)
        }

    init { fitsSystemWindows = true }

    /**
     * A player equal to the current MediaPlayer or to its source is ignored. Any other player
     * replaces both fields.
     */
    internal fun setPlayer(player: Player?) {
        if (player != null) {
            if (mediaPlayerField == player || sourcePlayer == player) return
            sourcePlayer = player
            mediaPlayerField = player as? MediaPlayer ?: MediaPlayer(player, context)
            return
        }
        // Raises IllegalStateException.
        throw IllegalStateException("Required value was null.")
    }

    open fun onCreate() {
    }

    open fun onDestroy() {
    }

    open fun onBeginSeekGesture() {
    }

    open fun onContinueSeekGesture(position: Duration) {
    }

    open fun onEndSeekGesture() {
    }

    fun resetAutoHideControl() {
        delegate?.doResetAutoHideControl()
    }

    fun removeAutoHideControl() {
        delegate?.doRemoveAutoHideControl()
    }

    fun openSettings() {
        delegate?.doOpenSettings()
    }

    fun beginSeekForward() {
        delegate?.doBeginSeekForward()
    }

    fun endSeekForward() {
        delegate?.doEndSeekForward()
    }

    fun beginSeekBack() {
        delegate?.doBeginSeekBack()
    }

    fun endSeekBack() {
        delegate?.doEndSeekBack()
    }

    fun lockScreen() {
        delegate?.doLockScreen()
    }


    fun unlockScreen() {
        delegate?.doUnlockScreen()
    }
}
