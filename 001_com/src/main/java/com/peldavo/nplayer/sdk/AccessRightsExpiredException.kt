/*
 * Exception that passes the caller's message, null and the fixed code 1001007 to
 * MediaPlayerException.
 */
package com.peldavo.nplayer.sdk

class AccessRightsExpiredException(override val message: String) : MediaPlayerException(message, null, 1001007)
