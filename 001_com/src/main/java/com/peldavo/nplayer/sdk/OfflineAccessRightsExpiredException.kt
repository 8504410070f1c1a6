/*
 * MediaPlayerException carrying the given message, no cause and fixed code 1001016.
 */
package com.peldavo.nplayer.sdk

class OfflineAccessRightsExpiredException(override val message: String) : MediaPlayerException(message, null, 1001016)
