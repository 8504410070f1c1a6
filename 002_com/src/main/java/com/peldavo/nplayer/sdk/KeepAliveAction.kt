/*
 * Repeatable action that asks the DRM agent to keep alive the session for the player's current
 * source. It does nothing once the player reference is cleared or when no source is set.
 */
package com.peldavo.nplayer.sdk

internal class KeepAliveAction(
    val listener: MediaSessionPlayer.ComponentListener,
) : () -> Unit {
    override fun invoke() {
        val p = listener.playerRef.get() ?: return
        val uri = p.innerPlayer.currentSrc
        if (uri != null) {
            // Any failure from the agent goes to KeepAliveErrorHandler, which acts only on a
            // MediaPlayerException.
            DrmAgent.shared.keepAliveSession(uri, KeepAliveErrorHandler(listener, p))
        }
    }
}
