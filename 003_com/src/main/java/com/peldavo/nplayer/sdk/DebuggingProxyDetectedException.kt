package com.peldavo.nplayer.sdk

/**
 * Thrown when a debugging proxy is detected.
 */
class DebuggingProxyDetectedException(override val message: String) :
    MediaPlayerException(
        message,
        null,
        errorCode = 1001020
    )
