/*
 * Exception raised with a caller-supplied message, no cause and error code 1001006.
 */
package com.peldavo.nplayer.sdk

class SessionNotFoundException(
    override val message: String
) : MediaPlayerException(message, null, 1001006)
