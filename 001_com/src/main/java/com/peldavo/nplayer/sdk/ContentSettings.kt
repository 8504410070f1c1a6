/*
 * Content data holding a last played time, which may be null.
 */
package com.peldavo.nplayer.sdk

import java.time.Duration

data class ContentSettings(
    val lastPlayedTime: Duration?
)
