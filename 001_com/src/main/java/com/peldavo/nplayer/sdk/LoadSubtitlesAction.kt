/*
 * Replaces the owner's text tracks with the subtitles loaded from each configuration whose MIME
 * type is WebVTT, SubRip or SMIL, then rebuilds the owner's track list and reports the result to
 * every listener. A configuration of any other type, or one whose subtitle fails to load, adds no
 * tracks.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.coroutineScope

class LoadSubtitlesAction (
    private val owner: MediaSessionPlayer,
    private val configs: ImmutableList<MediaItem.SubtitleConfiguration>)
{
    suspend fun loadSubtitles() = coroutineScope {
        val acceptedMimeTypes = listOf(
            "text/vtt",
            "application/x-subrip",
            "application/smil+xml")
        // Clearing first makes a second call replace the tracks rather than append to them, and
        // with no accepted configuration the list ends empty.
        owner.textTracks.clear()
        for (textTrack in configs) {
            if (textTrack.mimeType !in acceptedMimeTypes)
                continue
            // Load subtitles
            val subtitle = Subtitle.load(
                owner.service,
                textTrack.uri.withAccessToken).getOrNull() ?: continue
            val tracks = subtitle.tracks.map {
                // Fall back to the configuration's language and label, and take its selection flags
                val language = it.language ?: textTrack.language
                val label = it.label ?: textTrack.label
                it.copy(
                    language = language,
                    label = label,
                    selectionFlags = textTrack.selectionFlags)
            }
            owner.textTracks.addAll(tracks)
        }
        // Rebuilding runs once, after all configurations, so listeners read the finished
        // currentTracks.
        owner.buildTextTracks()

        val currentTracks = owner.currentTracks
        owner.listeners.forEach {
            it.onTracksChanged(currentTracks)
        }
    }

}
