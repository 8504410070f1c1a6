/*
 * Player error type that carries these app-defined error codes through Media3's PlaybackException.
 * It overrides message as a non-null String, with the cause passed through as given.
 */
package com.peldavo.nplayer.sdk

import androidx.annotation.OptIn
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
open class MediaPlayerException(
    override val message: String,
    override val cause: Throwable?,
    errorCode: Int
) : PlaybackException(message, cause, errorCode) {

    companion object {
        /**
         * Each value is distinct, so an error code identifies a single case. All lie between
         * 1001000 and 1001019, and 1001010 and 1001014 are not defined here.
         */
        const val ERROR_UNEXPECTED = 1001000
        const val ERROR_CODE_LICENSE_NOT_FOUND = 1001001
        const val ERROR_CODE_LICENSE_CHECK_FAILED = 1001002
        const val ERROR_CODE_DEVICE_LIMIT_EXCEEDED = 1001003
        const val ERROR_CODE_MULTIPLE_CONNECTIONS = 1001004
        const val ERROR_CODE_SESSION_CLOSED = 1001005
        const val ERROR_CODE_SESSION_NOT_FOUND = 1001006
        const val ERROR_CODE_ACCESS_RIGHTS_EXPIRED = 1001007
        const val ERROR_CODE_NO_ACCESS_RIGHTS = 1001008
        const val ERROR_CODE_PLAYBACK_LIMIT_EXCEEDED = 1001009
        const val ERROR_CODE_UNAUTHORIZED = 1001011
        const val ERROR_CODE_NETWORK = 1001012
        const val ERROR_CODE_LICENSE = 1001013
        const val ERROR_CODE_APP_BUNDLE_NOT_REGISTERED = 1001015
        const val ERROR_CODE_OFFLINE_ACCESS_RIGHTS_EXPIRED = 1001016
        const val ERROR_CODE_NO_OFFLINE_ACCESS_RIGHTS = 1001017
        const val ERROR_CODE_NO_CELLULAR_ACCESS = 1001018
        const val ERROR_CODE_LICENSE_SERVER_CONNECTION_FAILED = 1001019
    }
}
