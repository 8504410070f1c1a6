/*
 * MediaPlayerException carrying the given message, no cause and fixed code 1001004.
 */
package com.peldavo.nplayer.sdk

class MultipleConnectionsException(override val message: String) : MediaPlayerException(message, null, 1001004)
