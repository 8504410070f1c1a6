/*
 * Binds a text-type Media3 track group entry to the shared Track base.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.C
import androidx.media3.common.Tracks

class SubtitleTrack internal constructor(tracksGroup: Tracks.Group, index: Int) :
    Track(C.TRACK_TYPE_TEXT, tracksGroup, index)
