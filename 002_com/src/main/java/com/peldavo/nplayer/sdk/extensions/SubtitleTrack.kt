/*
 * Wraps one text track of a Media3 group.
 */
package com.peldavo.nplayer.sdk.extensions

import androidx.media3.common.C
import androidx.media3.common.Tracks

class SubtitleTrack(tracksGroup: Tracks.Group, index: Int) :
    Track(C.TRACK_TYPE_TEXT, tracksGroup, index)
