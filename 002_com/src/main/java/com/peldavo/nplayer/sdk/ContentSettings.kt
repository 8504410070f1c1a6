package com.peldavo.nplayer.sdk

import java.time.Duration

/**
 * Settings stored for a content.
 *
 * @property lastPlayedTime the time the stream was previously stopped.
 */
data class ContentSettings(
    val lastPlayedTime: Duration?
)
