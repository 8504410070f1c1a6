/*
 * A media player error that carries a caller message and the fixed error code 1001011.
 */
package com.peldavo.nplayer.sdk

class UnauthorizedException(override val message: String) : MediaPlayerException(message, null, 1001011)
