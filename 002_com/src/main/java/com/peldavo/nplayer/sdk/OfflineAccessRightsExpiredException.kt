/*
 * Exception raised with a caller-supplied message, no cause and error code 1001016.
 */
package com.peldavo.nplayer.sdk

class OfflineAccessRightsExpiredException(
    override val message: String
) : MediaPlayerException(message, null, 1001016)
