package com.peldavo.nplayer.sdk

/**
 * When the license check fails, this exception will be thrown.
 */
class LicenseCheckFailedException internal constructor(override val message: String) :
    MediaPlayerException(message, null, 1001002)
