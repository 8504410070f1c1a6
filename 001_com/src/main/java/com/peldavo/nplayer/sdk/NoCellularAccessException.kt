/*
 * MediaPlayerException with a fixed Wi-Fi-required message, no cause and code 1001018.
 */
package com.peldavo.nplayer.sdk

class NoCellularAccessException : MediaPlayerException("A Wi-Fi connection is required to continue playing.", null, 1001018)
