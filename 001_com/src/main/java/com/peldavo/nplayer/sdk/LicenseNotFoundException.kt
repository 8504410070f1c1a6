package com.peldavo.nplayer.sdk

/**
 * An exception which is thrown when license is not found.
 */
class LicenseNotFoundException(override val message: String) : MediaPlayerException(message, errorCode = 1001001)
