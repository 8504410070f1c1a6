package com.peldavo.nplayer.sdk

/**
 * An exception which is thrown when connecting to license server is failed.
 */
class LicenseServerConnectionFailedException(override val message: String) : MediaPlayerException(message, errorCode = 1001019)
