/*
 * Defines this SDK's playback error type and its error codes, each an offset from
 * ERROR_UNEXPECTED, 1001000; for example, ERROR_CODE_NETWORK is 1001012.
 */
package com.peldavo.nplayer.sdk

import androidx.annotation.OptIn
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
open class MediaPlayerException
/**
 * Internal, so only code in this module can create instances; errorCode is passed straight to
 * PlaybackException and read back from its errorCode field.
 */
internal constructor(
    override val message: String,
    override val cause: Throwable?,
    errorCode: Int,
) : PlaybackException(
        message,
        cause,
        errorCode,
    ) {
    // The offsets skip 10 and 14, so no constant here maps to 1001010 or 1001014.
    companion object {
        // Player errors.
        /** Caused by an unexpected error that cannot be categorized more specifically. */
        const val ERROR_UNEXPECTED = 1001000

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
    }
}
