/*
 * MediaPlayerException carrying the caller's message and fixed error code 1001016.
 */
package com.peldavo.nplayer.sdk

internal class OfflineAccessRightsExpiredException(
    message: String,
): MediaPlayerException(message, errorCode = 1001016) {
    override val message = message
}
