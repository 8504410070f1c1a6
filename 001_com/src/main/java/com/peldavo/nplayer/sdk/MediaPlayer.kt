/*
 * Factory functions create MediaPlayer instances by wrapping a Player in MediaPlayerImpl. The
 * Context-only overload first builds a configured ExoPlayer, and the Player-only overload passes a
 * null context.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

@OptIn(UnstableApi::class)
fun MediaPlayer(context: Context): MediaPlayer {

    // Seek increments of 10,000 ms make each seek-back or seek-forward step ten seconds.
    val innerPlayer = ExoPlayer.Builder(context)
        .setDeviceVolumeControlEnabled(true)
        .setSeekBackIncrementMs(10_000)
        .setSeekForwardIncrementMs(10_000)
        .build()

    return MediaPlayer(innerPlayer, context)
}

fun MediaPlayer(innerPlayer: Player): MediaPlayer {
    return MediaPlayerImpl(innerPlayer = innerPlayer, context = null)
}

fun MediaPlayer(innerPlayer: Player, context: Context): MediaPlayer {
    return MediaPlayerImpl(innerPlayer = innerPlayer, context = context)
}
