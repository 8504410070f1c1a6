package com.peldavo.nplayer.sdk

/**
 * What an auth key is issued for.
 */
enum class AuthKeyFor {
    Downloading
}
