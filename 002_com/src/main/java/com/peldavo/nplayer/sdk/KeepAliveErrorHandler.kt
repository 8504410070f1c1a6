/*
 * Handles the result of a keep-alive request by delegating invoke to a lambda. A success, or a
 * failure that is not a MediaPlayerException, is ignored. A MediaPlayerException stops the
 * keep-alive timer at once, then the player is stopped and reported on the main handler.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.Player

internal class KeepAliveErrorHandler(
    private val listener: MediaSessionPlayer.ComponentListener,
    private val target: MediaPlayerWrapper,
) : (Result<*>) -> Unit by { result ->
    val exception = result.exceptionOrNull() as? MediaPlayerException
    if (exception != null) {
        listener.stopKeepAliveTimer()
        // Player calls are posted to mainHandler instead of running on the thread that delivered
        // the result.
        listener.mainHandler.post {
            stopAndReportError(target, exception)
        }
    }
} {
    companion object {
        private fun stopAndReportError(p: MediaPlayerWrapper, e: MediaPlayerException) {
            // If the player is already idle, for example after an earlier failure, nothing is
            // stopped or reported again.
            if (p.innerPlayer.playbackState == Player.STATE_IDLE) return
            p.innerPlayer.stop()
            p.innerPlayer.clearMediaItems()
            p.setPlayerError(e)
        }
    }
}
