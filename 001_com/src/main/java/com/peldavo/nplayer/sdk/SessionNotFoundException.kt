/*
 * Wraps a message in MediaPlayerException with no cause and the fixed code 1001006.
 */
package com.peldavo.nplayer.sdk

class SessionNotFoundException(override val message: String) :
    MediaPlayerException(message, null, 1001006)
