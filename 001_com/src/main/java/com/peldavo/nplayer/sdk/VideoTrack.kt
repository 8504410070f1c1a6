/*
 * A video track whose label adds the frame size between codec and language, such as "AVC1 /
 * 1920x1080 / English".
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.C
import androidx.media3.common.Tracks

class VideoTrack(tracksGroup: Tracks.Group, index: Int) : Track(C.TRACK_TYPE_VIDEO, tracksGroup, index) {
  override fun toString(): String {
    return "${codec(format)} / " + "${format.width}x${format.height} / ${displayLanguage(format)}"
  }
}
