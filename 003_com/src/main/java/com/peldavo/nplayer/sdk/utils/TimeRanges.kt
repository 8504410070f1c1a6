/*
 * Read-only view of a list of TimeRange with indexed start and end times.
 */
package com.peldavo.nplayer.sdk.utils

import java.time.Duration

data class TimeRanges(val ranges: ArrayList<TimeRange>) {
    /**
     * Counted once at construction, so later changes to the list do not change it.
     */
    val length: Int = ranges.size

    fun start(index: Int): Duration {
        return ranges[index].start
    }


    fun end(index: Int): Duration {
        // The end is the start plus the duration.
        return ranges[index].start.plus(ranges[index].duration)
    }
}
