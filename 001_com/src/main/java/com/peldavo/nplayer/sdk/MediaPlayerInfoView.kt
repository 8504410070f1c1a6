package com.peldavo.nplayer.sdk

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player
import java.time.Duration

open class MediaPlayerInfoView(context: Context) : FrameLayout(context) {

    private var player: MediaPlayer? = null
    private var sourcePlayer: Player? = null
    /**
     * Throws IllegalStateException until setPlayer has stored a player.
     */
    val mediaPlayer: MediaPlayer
        get() = checkNotNull(player)

    internal fun setPlayer(player: Player?) {
        // A null player throws IllegalStateException. A player equal to the stored one, or to the
        // one it was built around, returns early and is not wrapped again.
        checkNotNull(player)
        if (this.player == player || sourcePlayer == player) {
            return
        }
        sourcePlayer = player
        // A player that is not already a MediaPlayer is wrapped using this view's context.
        this.player = if (player is MediaPlayer) {
            player
        } else {
            MediaPlayer(player, context)
        }
    }

    // Lifecycle hooks

    open fun onCreate() {}

    open fun onDestroy() {}

    // Gesture Handling

    open fun onBeginSeekGesture() {}

    open fun onContinueSeekGesture(position: Duration) {}

    open fun onEndSeekGesture() {}

    open fun onBrightnessChange(brightness: Float) {}

    open fun onVolumeChange(volume: Float) {}

    open fun onVideoZoomChange(scale: Float) {}

    open fun onRateChange(playbackRate: Float) {}
}
