/*
 * Video track of a Media3 track group whose text form reads like "codec / 1920x1080 / language".
 */
package com.peldavo.nplayer.sdk.extensions

import androidx.media3.common.C
import androidx.media3.common.Tracks

class VideoTrack(tracksGroup: Tracks.Group, index: Int) :
    Track(C.TRACK_TYPE_VIDEO, tracksGroup, index) {

    override fun toString(): String {
        return "${getCodec(format)} / ${format.width}x${format.height} / ${getDisplayLanguage(format)}"
    }
}
