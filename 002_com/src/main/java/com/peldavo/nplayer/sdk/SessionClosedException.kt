/*
 * Exception raised with a caller-supplied message, no cause and error code 1001005.
 */
package com.peldavo.nplayer.sdk

class SessionClosedException(
    override val message: String
) : MediaPlayerException(message, null, 1001005)
