/*
 * MediaPlayerException carrying the caller's message and fixed error code 1001017.
 */
package com.peldavo.nplayer.sdk

internal class NoOfflineAccessRightsException(
    message: String,
): MediaPlayerException(message, errorCode = 1001017) {
    override val message = message
}
