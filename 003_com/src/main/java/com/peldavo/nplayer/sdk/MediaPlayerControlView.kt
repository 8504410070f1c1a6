/*
 * Hosts a control layer as a FrameLayout: setPlayer stores the player as a MediaPlayer, building
 * one around any other Player, and the public actions forward to an optional delegate, doing
 * nothing when none is set. Subclasses override the empty lifecycle and seek-gesture hooks.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.core.view.ViewCompat
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import java.time.Duration

@OptIn(UnstableApi::class)
open class MediaPlayerControlView( context: Context ): FrameLayout(context) {
    internal var delegate: MediaPlayerControlDelegate? = null

    private var _mediaPlayer: MediaPlayer? = null
    private var _sourcePlayer: Player? = null

    /**
     * Throws IllegalStateException until setPlayer has stored a player.
     */
    val mediaPlayer: MediaPlayer
        get() = checkNotNull(_mediaPlayer)

    /**
     * The value is stored even without a delegate, but is only forwarded when one is set.
     */
    var resizeMode: Int = 0
        set( value ) {
            field = value
            delegate?.doSetResizeMode( value )
        }

    init {
        fitsSystemWindows = true
        // Pass the window insets through unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets -> insets }
    }

    internal fun setPlayer(value: Player?) {
        if ( value == null ) {
            throw IllegalStateException("Required value was null.")
        }

        // A value equal to the stored MediaPlayer, or to the Player it was built around, is
        // skipped; any other Player gets a new MediaPlayer built around it with this view's context.
        if (_mediaPlayer == value || _sourcePlayer == value) {
            return
        }

        _sourcePlayer = value
        _mediaPlayer = if ( value is MediaPlayer ) value else MediaPlayer(value, context)
    }

    open fun onCreate() {}
    open fun onDestroy() {}

    open fun onBeginSeekGesture() { }
    open fun onContinueSeekGesture( position: Duration ) { }
    open fun onEndSeekGesture() { }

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
