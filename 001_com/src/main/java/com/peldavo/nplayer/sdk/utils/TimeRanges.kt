/*
 * Holds a list of TimeRange and gives index-based start and end times.
 */
package com.peldavo.nplayer.sdk.utils

import java.time.Duration
import java.util.ArrayList

data class TimeRanges(val ranges: ArrayList<TimeRange>) {


    /**
     * Set once when the object is built, so later changes to ranges do not update it.
     */
    val length: Int = ranges.size

    fun start(index: Int): Duration {
        return ranges[index].start
    }

    fun end(index: Int): Duration {
        return ranges[index].start + ranges[index].duration
    }
}
