package com.peldavo.nplayer.sdk

/**
 * Thrown when the access rights required to play the content have expired.
 * @property message Description of the error condition.
 */
class AccessRightsExpiredException(override val message: String) :
    MediaPlayerException(
        message,
        null,
        errorCode = 1001007
    )
