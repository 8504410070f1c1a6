/*
 * Binds a media3 track group and index as a text-type Track.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.C
import androidx.media3.common.Tracks

class SubtitleTrack(tracksGroup: Tracks.Group, index: Int) :
    Track(C.TRACK_TYPE_TEXT, tracksGroup, index) {
}
