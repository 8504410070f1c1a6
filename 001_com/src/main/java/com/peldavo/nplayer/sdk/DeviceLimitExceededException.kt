/*
 * Exception passing the caller's message, null and code 1001003 to MediaPlayerException.
 */
package com.peldavo.nplayer.sdk

class DeviceLimitExceededException(override val message: String) : MediaPlayerException(message, null, 1001003)
