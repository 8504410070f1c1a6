/*
 * MediaPlayerException carrying the given message, no cause and fixed code 1001008.
 */
package com.peldavo.nplayer.sdk

class NoAccessRightsException(override val message: String) : MediaPlayerException(message, null, 1001008)
