/*
 * Exception raised with a caller-supplied message, no cause and error code 1001009.
 */
package com.peldavo.nplayer.sdk

class PlaybackLimitExceededException(
    override val message: String
) : MediaPlayerException(message, null, 1001009)
