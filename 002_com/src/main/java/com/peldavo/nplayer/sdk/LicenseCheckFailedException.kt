/*
 * Media player error for a failed license check, carrying code 1001002 and no cause.
 */
package com.peldavo.nplayer.sdk

class LicenseCheckFailedException(message: String) : MediaPlayerException(message, null, 1001002) {
    override val message: String = message
}
