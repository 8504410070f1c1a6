/*
 * A span given by its start offset and its length; the end is start plus duration.
 */
package com.peldavo.nplayer.sdk.utils

import java.time.Duration

data class TimeRange(val start: Duration, val duration: Duration)
