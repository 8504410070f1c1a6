/*
 * Media player exception carrying the caller's message and error code 1001004.
 */
package com.peldavo.nplayer.sdk

@Suppress("UNUSED")
class MultipleConnectionsException(override val message: String):
    MediaPlayerException(message, null, errorCode = 1001004)
