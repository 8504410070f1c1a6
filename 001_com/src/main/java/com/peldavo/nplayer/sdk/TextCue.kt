package com.peldavo.nplayer.sdk

import java.time.Duration

/**
 * A text cue with start and end times as Durations. The id may be null.
 */
data class TextCue(
    /**
     * Cue Identifier
     */
    val id: String?,

    /**
     * The start time for the cue
     */
    val startTime: Duration,
    /**
     * The end time for the cue
     */
    val endTime: Duration,
    /**
     * The text content of the cue
     */
    val text: String,
)
