/*
 * One timed subtitle text, with an optional id and start and end times.
 */
package app.model

import java.time.Duration

data class DrmAgentSubtitleCue(
    val cueId: String?,
    val startTime: Duration,
    val endTime: Duration,
    val text: String)
