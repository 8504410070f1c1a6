/*
 * Wraps a message in MediaPlayerException with no cause and the fixed code 1001005.
 */
package com.peldavo.nplayer.sdk

class SessionClosedException(override val message: String) :
    MediaPlayerException(message, null, 1001005)
