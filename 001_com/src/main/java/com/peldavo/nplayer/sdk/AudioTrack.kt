/*
 * Audio track that renders its inherited format as one readable line.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.C
import androidx.media3.common.Tracks

class AudioTrack(tracksGroup: Tracks.Group, index: Int) : Track(C.TRACK_TYPE_AUDIO, tracksGroup, index) {
    override fun toString(): String {
        // Hertz to kilohertz with one decimal, e.g. 44100 gives "44.1"; the separator follows the
        // default locale.
        val sampleRateKhz = String.format("%.1f", format.sampleRate / 1000.0f)
        return "${format.codec} / ${format.channelCount}ch / ${sampleRateKhz}kHz / ${format.displayLanguage}"
    }
}
