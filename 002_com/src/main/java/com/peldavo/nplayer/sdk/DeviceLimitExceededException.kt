package com.peldavo.nplayer.sdk

/**
 * Error when the device limit is exceeded for a given content.
 * @property message the description of why the limit is exceeded
 */
class DeviceLimitExceededException(override val message: String) :
    MediaPlayerException(message, null, 1001003)
