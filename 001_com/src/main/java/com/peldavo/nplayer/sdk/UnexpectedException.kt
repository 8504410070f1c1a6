/*
 * Reports an unexpected failure with its message and optional cause under error code 1001000.
 */
package com.peldavo.nplayer.sdk

class UnexpectedException(private val errorMessage: String, private val errorCause: Throwable?) : MediaPlayerException(errorMessage, errorCause, errorCode = 1001000) {
  override val message: String
    get() = errorMessage

  override val cause: Throwable?
    get() = errorCause
}
