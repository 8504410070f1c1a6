/*
 * Holds one timed subtitle entry with an optional id and start and end durations.
 */
package com.peldavo.nplayer.sdk

import java.time.Duration

data class TextCue(
    val id: String?,
    val startTime: Duration,
    val endTime: Duration,
    val text: String
)
