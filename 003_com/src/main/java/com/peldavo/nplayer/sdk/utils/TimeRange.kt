/*
 * Time span given by a start and a length, not by an end.
 */
package com.peldavo.nplayer.sdk.utils

import java.time.Duration

data class TimeRange(val start: Duration, val duration: Duration) {

}
