/*
 * Builds a readable label for one audio track of a Media3 track group from its format.
 */
package com.peldavo.nplayer.sdk.extensions

import android.annotation.SuppressLint
import androidx.media3.common.C
import androidx.media3.common.Tracks

class AudioTrack(tracksGroup: Tracks.Group, index: Int) : Track(C.TRACK_TYPE_AUDIO, tracksGroup, index) {

    @SuppressLint("DefaultLocale")
    override fun toString(): String {
        arrayOf(
            "${getCodec(format)}",
            "${format.channelCount}ch",
            "${"%.1f".format(format.sampleRate.toFloat() / 1000)}kHz",
            getDisplayLanguage(format)
        ).joinToString(" / ").let { return it }
    }
}
