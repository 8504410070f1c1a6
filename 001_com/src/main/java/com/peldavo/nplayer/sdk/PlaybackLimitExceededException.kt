/*
 * Signals an exceeded playback limit through MediaPlayerException, using the fixed number 1001009.
 */
package com.peldavo.nplayer.sdk

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class PlaybackLimitExceededException(override val message: String) :
    MediaPlayerException(message, null, 1001009)
