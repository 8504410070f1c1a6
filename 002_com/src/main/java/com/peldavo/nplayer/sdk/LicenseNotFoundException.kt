/*
 * Media player error for a missing license, carrying code 1001001 and no cause.
 */
package com.peldavo.nplayer.sdk

class LicenseNotFoundException(message: String) : MediaPlayerException(message, null, 1001001) {
    override val message: String = message
}
