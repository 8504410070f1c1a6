/*
 * MediaPlayerException carrying the caller's message and fixed error code 1001012.
 */
package com.peldavo.nplayer.sdk

internal class NetworkException(
    message: String,
) : MediaPlayerException(message, errorCode = 1001012) {
    override val message = message
}
