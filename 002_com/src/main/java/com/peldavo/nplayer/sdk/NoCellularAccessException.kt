/*
 * Media player exception with a fixed Wi-Fi-required message and error code 1001018.
 */
package com.peldavo.nplayer.sdk

@Suppress("UNUSED")
class NoCellularAccessException: MediaPlayerException("A Wi-Fi connection is required to continue playing.", null, errorCode = 1001018)
