package com.peldavo.nplayer.sdk

/**
 * Thrown when the device limit has been exceeded.
 *
 * @property message Description of the error condition.
 */
class DeviceLimitExceededException(override val message: String) :
    MediaPlayerException(
        message,
        null,
        errorCode = 1001003
    )
