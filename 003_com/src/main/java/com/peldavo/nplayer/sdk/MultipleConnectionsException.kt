/*
 * MediaPlayerException carrying the caller's message and fixed error code 1001004.
 */
package com.peldavo.nplayer.sdk

internal class MultipleConnectionsException (
    message: String,
): MediaPlayerException(message, errorCode = 1001004) {
    override val message = message
}
