/*
 * Exception with a fixed message, null and code 1001015, passed to MediaPlayerException.
 */
package com.peldavo.nplayer.sdk

class AppBundleNotRegisteredException() : MediaPlayerException("App bundle identifier not registered", null, 1001015)
