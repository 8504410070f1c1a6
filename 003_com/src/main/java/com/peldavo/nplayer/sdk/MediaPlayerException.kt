/*
 * Defines a Media3 PlaybackException subtype that carries this SDK's own error codes. The message
 * and cause given to the constructor are kept in private fields and returned through the
 * overriding properties.
 */
package com.peldavo.nplayer.sdk

import androidx.annotation.OptIn
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
open class MediaPlayerException(
    message: String,
    cause: Throwable?,
    errorCode: Int
) : PlaybackException(message, cause, errorCode) {
    companion object {
        /**
         * Media3 sets aside codes from 1000000 upward for app-defined errors, so this base of
         * 1001000 keeps these codes clear of its built-in ones.
         */
        const val ERROR_UNEXPECTED = 1001000
        /**
         * Each code is an offset from ERROR_UNEXPECTED, for example LICENSE_NOT_FOUND = 1001000 +
         * 1 = 1001001. No constant here uses offset 10 or 14.
         */
        const val ERROR_CODE_LICENSE_NOT_FOUND = ERROR_UNEXPECTED + 1
        const val ERROR_CODE_LICENSE_CHECK_FAILED = ERROR_UNEXPECTED + 2
        const val ERROR_CODE_DEVICE_LIMIT_EXCEEDED = ERROR_UNEXPECTED + 3
        const val ERROR_CODE_MULTIPLE_CONNECTIONS = ERROR_UNEXPECTED + 4
        const val ERROR_CODE_SESSION_CLOSED = ERROR_UNEXPECTED + 5
        const val ERROR_CODE_SESSION_NOT_FOUND = ERROR_UNEXPECTED + 6
        const val ERROR_CODE_ACCESS_RIGHTS_EXPIRED = ERROR_UNEXPECTED + 7
        const val ERROR_CODE_NO_ACCESS_RIGHTS = ERROR_UNEXPECTED + 8
        const val ERROR_CODE_PLAYBACK_LIMIT_EXCEEDED = ERROR_UNEXPECTED + 9
        const val ERROR_CODE_UNAUTHORIZED = ERROR_UNEXPECTED + 11
        const val ERROR_CODE_NETWORK = ERROR_UNEXPECTED + 12
        const val ERROR_CODE_LICENSE = ERROR_UNEXPECTED + 13
        const val ERROR_CODE_APP_BUNDLE_NOT_REGISTERED = ERROR_UNEXPECTED + 15
        const val ERROR_CODE_OFFLINE_ACCESS_RIGHTS_EXPIRED = ERROR_UNEXPECTED + 16
        const val ERROR_CODE_NO_OFFLINE_ACCESS_RIGHTS = ERROR_UNEXPECTED + 17
        const val ERROR_CODE_NO_CELLULAR_ACCESS = ERROR_UNEXPECTED + 18
        const val ERROR_CODE_LICENSE_SERVER_CONNECTION_FAILED = ERROR_UNEXPECTED + 19
        const val ERROR_CODE_DEBUGGING_PROXY_DETECTED = ERROR_UNEXPECTED + 20
    }

    /**
     * Copies of the constructor arguments, so the overrides below return exactly what was passed
     * in.
     */
    private val errorMessage = message
    private val errorCause = cause

    /**
     * Narrows the inherited nullable message to a non-null String, so callers can read it without
     * a null check.
     */
    override val message: String
        get() {
            return errorMessage
        }

    override val cause: Throwable?
        get() {
            return errorCause
        }
}
