/*
 * MediaPlayerException carrying the caller's message and fixed error code 1001008.
 */
package com.peldavo.nplayer.sdk

internal class NoAccessRightsException(
    message: String,
): MediaPlayerException(message, errorCode = 1001008) {
    override val message = message
}
