package com.peldavo.nplayer.sdk

/**
 * What an auth key from DrmAgent.issueAuthKey is issued for.
 */
enum class AuthKeyFor {
    Downloading,
}
