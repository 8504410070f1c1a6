package com.peldavo.nplayer.sdk

/**
 * An exception which is thrown when license check is failed.
 */
class LicenseCheckFailedException(override val message: String) : MediaPlayerException(message, errorCode = 1001002)
