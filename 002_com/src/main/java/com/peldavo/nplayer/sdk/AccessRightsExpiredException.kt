/*
 * Player error with a caller-supplied message, no cause and code 1001007.
 */
package com.peldavo.nplayer.sdk

class AccessRightsExpiredException(override val message: String) :
    MediaPlayerException(message, null, 1001007)
