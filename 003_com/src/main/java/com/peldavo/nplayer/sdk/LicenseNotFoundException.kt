package com.peldavo.nplayer.sdk

/**
 * When the license cannot be found, this exception will be thrown.
 */
class LicenseNotFoundException internal constructor(override val message: String) :
    MediaPlayerException(message, null, 1001001)
