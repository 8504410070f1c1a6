/*
 * MediaPlayerException with a fixed Wi-Fi-required message and error code 1001018.
 */
package com.peldavo.nplayer.sdk

class NoCellularAccessException : MediaPlayerException(
    "A Wi-Fi connection is required to continue playing.",
    errorCode = 1001018
)
