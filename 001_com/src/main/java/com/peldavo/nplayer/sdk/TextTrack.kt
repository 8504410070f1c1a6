/*
 * Holds a text track's cues and lists the ones covering a given playback time.
 */
package com.peldavo.nplayer.sdk

import java.time.Duration
import java.util.UUID

data class TextTrack(
  val label: String?,
  val language: String?,
  val mimeType: String,
  val cues: List<TextCue>,
  val id: String = UUID.randomUUID().toString(),
  val selectionFlags: Int = 0,
  var isSelected: Boolean = false
) {
  fun getCuesAt(at: Duration): List<TextCue> {
    val result = mutableListOf<TextCue>()
    cues.forEach {
      // Both bounds are inclusive, so a cue ending exactly at the queried time is still returned.
      if (at <= it.endTime && at >= it.startTime) {
        result.add(it)
      }
    }
    return result
  }
}
