/*
 * Media player exception carrying the caller's message and error code 1001017.
 */
package com.peldavo.nplayer.sdk

@Suppress("UNUSED")
class NoOfflineAccessRightsException(override val message: String): MediaPlayerException(message, null, errorCode = 1001017)
