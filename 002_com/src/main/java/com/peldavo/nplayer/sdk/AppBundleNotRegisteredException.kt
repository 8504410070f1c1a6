/*
 * Player error with a fixed message, no cause and code 1001015.
 */
package com.peldavo.nplayer.sdk

class AppBundleNotRegisteredException : MediaPlayerException("App bundle identifier not registered", null, 1001015)
