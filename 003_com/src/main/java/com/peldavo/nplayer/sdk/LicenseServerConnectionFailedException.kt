package com.peldavo.nplayer.sdk

/**
 * When the SDK cannot connect to the license server, this exception will be thrown.
 */
class LicenseServerConnectionFailedException internal constructor(override val message: String) :
    MediaPlayerException(message, null, 1001019)
