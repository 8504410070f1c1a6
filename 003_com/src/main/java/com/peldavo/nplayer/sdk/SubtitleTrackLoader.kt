/*
 * Rebuilds the player's text track list from its subtitle configurations. Only WebVTT, SubRip and
 * SMIL entries are loaded, and each parsed track takes its configuration's selection flags and
 * falls back to its label and language. Listeners get the new track set once every load has
 * finished.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem
import com.google.common.collect.ImmutableList

internal suspend fun ForwardingSubtitlePlayer.buildTextTracks(textTrackConfigs: ImmutableList<MediaItem.SubtitleConfiguration>) {
    textTracks.clear()
    textTrackConfigs.forEach { subtitle ->
        if (subtitle.mimeType in listOf("text/vtt", "application/x-subrip", "application/smil+xml")) {
            val uri = subtitle.uri.withAccessToken
            val result = Subtitle.load(context, uri)
            // A failed load is skipped silently, so one bad subtitle leaves the others loaded.
            result.getOrNull()?.let {
                val tracks = it.tracks.map { track ->
                    track.copy(
                        label = track.label ?: subtitle.label,
                        language = track.language ?: subtitle.language,
                        selectionFlags = subtitle.selectionFlags,
                    )
                }
                textTracks.addAll(tracks)
            }
        }
    }
    selectDefaultSubtitleTrack()
    // inform listeners about the load.
    val currentTracks = this.currentTracks
    listeners.forEach {
        it.onTracksChanged(currentTracks)
    }
}
