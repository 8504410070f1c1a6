/*
 * Reports a rejected authorization as a player exception with the fixed error code 1001011.
 */
package com.peldavo.nplayer.sdk

// ====================================================================
// Exceptions

class UnauthorizedException(private val errorMessage: String) : MediaPlayerException(errorMessage, null, errorCode = 1001011) {
  override val message: String
    get() = errorMessage
}
