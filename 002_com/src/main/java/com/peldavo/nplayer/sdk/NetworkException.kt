/*
 * Media player exception carrying the caller's message and error code 1001012.
 */
package com.peldavo.nplayer.sdk

@Suppress("UNUSED")
class NetworkException(override val message: String): MediaPlayerException(message, null, errorCode = 1001012)
