/*
 * Factory functions that build a MediaPlayer. The Context overload creates an ExoPlayer with
 * device volume control and 10-second seek-back and seek-forward steps, then wraps it. The Player
 * overloads wrap the given player in a DelegatingMediaPlayer, with or without a context.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

@OptIn(UnstableApi::class)
@Suppress("FunctionName")
fun MediaPlayer(context: Context): MediaPlayer {
    val innerPlayer = ExoPlayer.Builder(context).setDeviceVolumeControlEnabled(true)
        .setSeekBackIncrementMs(10000L)
        .setSeekForwardIncrementMs(10000L)
        .build()
    return MediaPlayer(innerPlayer, context)
}

@Suppress("FunctionName")
fun MediaPlayer(innerPlayer: Player): MediaPlayer {
    // With no context supplied, the wrapper is given null in its place.
    return DelegatingMediaPlayer(innerPlayer, null)
}

@Suppress("FunctionName")
fun MediaPlayer(innerPlayer: Player, context: Context): MediaPlayer {
    return DelegatingMediaPlayer(innerPlayer, context)
}
