/*
 * Media player exception carrying the caller's message and error code 1001008.
 */
package com.peldavo.nplayer.sdk

@Suppress("UNUSED")
class NoAccessRightsException(override val message: String): MediaPlayerException(message, null, errorCode = 1001008)
