/*
 * MediaPlayerException carrying the given message, no cause and fixed code 1001012.
 */
package com.peldavo.nplayer.sdk

class NetworkException(override val message: String) : MediaPlayerException(message, null, 1001012)
