/*
 * MediaPlayerException carrying the given message, no cause and fixed code 1001017.
 */
package com.peldavo.nplayer.sdk

class NoOfflineAccessRightsException(override val message: String) : MediaPlayerException(message, null, 1001017)
