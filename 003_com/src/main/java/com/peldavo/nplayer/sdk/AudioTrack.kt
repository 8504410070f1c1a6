/*
 * Describes an audio track from a track group as display text built from its format.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.C
import androidx.media3.common.Tracks
import java.util.Locale

class AudioTrack(
    tracksGroup: Tracks.Group,
    index: Int
) : Track(
    type = C.TRACK_TYPE_AUDIO,
    tracksGroup = tracksGroup,
    index = index
) {
    /**
     * Sample rate is shown in kHz with one decimal in the default locale, e.g. 44100 becomes
     * 44.1kHz, or 44,1kHz where a comma is the decimal mark.
     */
    override fun toString(): String =
        "${codec(format)} / ${format.channelCount}ch / ${String.format(Locale.getDefault(), "%.1f", format.sampleRate / 1000f)}kHz / ${displayLanguage(format)}"
}
