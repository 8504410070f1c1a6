package com.peldavo.nplayer.sdk

/**
 * Thrown when the app bundle identifier is not recognized.
 */
class AppBundleNotRegisteredException :
    MediaPlayerException(
        "App bundle identifier not registered",
        null,
        errorCode = 1001015
    )
