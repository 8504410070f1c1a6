package com.peldavo.nplayer.sdk

import java.time.Duration

/**
 * Configuration applied to the playback of a piece of content.
 */
data class ContentSettings(
    val lastPlayedTime: Duration?
)
