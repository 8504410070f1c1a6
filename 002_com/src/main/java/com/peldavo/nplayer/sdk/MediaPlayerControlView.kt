/*
 * Provides a FrameLayout base for custom player controls. Subclasses override the empty lifecycle
 * and seek-gesture hooks and call the public control methods, each of which forwards to the
 * delegate and does nothing while no delegate is set. setPlayer stores the given Player, wrapping
 * a plain Player in a MediaPlayer, and mediaPlayer reads it back, so setPlayer must run before
 * mediaPlayer is read.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.widget.FrameLayout

import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi

import java.time.Duration

@OptIn(UnstableApi::class)
open class MediaPlayerControlView(
        context: Context
) : FrameLayout(context) {
        /**
         * Receives every forwarded control call; stays null until it is set from inside this
         * module.
         */
        internal var delegate: MediaPlayerControlDelegate? = null

        private var _mediaPlayer: MediaPlayer? = null
        /**
         * The exact object last passed to setPlayer, kept so that passing the same plain Player
         * again is recognised after it has been wrapped.
         */
        private var _sourcePlayer: Player? = null

        /**
         * Throws IllegalStateException if read before setPlayer has stored a player.
         */
        val mediaPlayer: MediaPlayer
                get() = checkNotNull(_mediaPlayer)

        internal fun setPlayer(player: Player?) {
                // A null argument throws IllegalStateException; after this line, player is treated
                // as non-null.
                checkNotNull(player)
                // Setting the same MediaPlayer, or the same plain Player it wraps, again keeps it
                // unchanged.
                if (_mediaPlayer == player || _sourcePlayer == player) {
                        return
                }
                _sourcePlayer = player
                // A MediaPlayer is used as it is; any other Player gets a new MediaPlayer built
                // with this view's context.
                _mediaPlayer =
                        if (player is MediaPlayer) player else MediaPlayer(player, context)
        }

        /**
         * Hooks with empty bodies; subclasses override only the ones they need.
         */
        open fun onCreate() {}

        open fun onDestroy() {}

        open fun onChangeConfiguration(configuration: MediaPlayerActivityConfiguration) {}

        open fun onBeginSeekGesture() {}

        open fun onContinueSeekGesture(position: Duration) {}

        open fun onEndSeekGesture() {}

        fun setResizeMode(resizeMode: Int) {
                delegate?.setResizeMode(resizeMode)
        }

        fun resetAutoHideControl() {
                delegate?.resetAutoHideControl()
        }

        fun removeAutoHideControl() {
                delegate?.removeAutoHideControl()
        }

        fun openSettings() {
                delegate?.openSettings()
        }

        fun beginSeekForward() {
                delegate?.beginSeekForward()
        }

        fun endSeekForward() {
                delegate?.endSeekForward()
        }

        fun beginSeekBack() {
                delegate?.beginSeekBack()
        }

        fun endSeekBack() {
                delegate?.endSeekBack()
        }

        fun lockScreen() {
                delegate?.lockScreen()
        }

        fun unlockScreen() {
                delegate?.unlockScreen()
        }
}
