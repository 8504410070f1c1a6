/*
 * Wraps one entry of a media3 track group and reads its format and selection state from the group
 * on each access, not from a cached copy.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Tracks

sealed class Track(
  val type: @C.TrackType Int,
  internal val tracksGroup: Tracks.Group,
  internal val index: Int
) {
  val format: Format
    get() {
      return tracksGroup.getTrackFormat(index)
    }

  val isSelected: Boolean
    get() {
      return tracksGroup.isTrackSelected(index)
    }

  override fun toString(): String {
    return "${codec(format)} / ${displayLanguage(format)}"
  }
}
