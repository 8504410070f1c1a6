/*
 * Rebuilds the player's text tracks from the media item's subtitle configurations and then
 * notifies listeners. load clears the existing tracks first, so calling it again replaces the
 * tracks instead of appending to them. Configurations with other MIME types, or whose subtitle
 * fails to load, are skipped without error. After collecting the tracks it calls buildTextTracks
 * and passes currentTracks to every listener's onTracksChanged.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem.SubtitleConfiguration
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import com.google.common.collect.ImmutableList

@OptIn(UnstableApi::class)
internal class SubtitleTrackLoader(
    private val player: MediaPlayerWrapper,
    private val configurations: ImmutableList<SubtitleConfiguration>
) {
    suspend fun load() {
        player.textTracks.clear()

        for (config in configurations) {
            val mimeType = config.mimeType
            // Only WebVTT, SubRip and SMIL types are fetched; a null mimeType fails this check and
            // is skipped.
            val isSubtitle = listOf(
                MimeTypes.TEXT_VTT,
                MimeTypes.APPLICATION_SUBRIP,
                "application/smil+xml"
            ).contains(mimeType)

            if (!isSubtitle) {
                continue
            }

            // A failed load gives null from getOrNull and moves on to the next configuration.
            val subtitle = Subtitle.load(player.context, config.uri.withAccessToken)
                .getOrNull() ?: continue
            // Fill in missing track metadata from the subtitle configuration
            val normalizedTracks = subtitle.tracks.map {
                val language = it.language ?: config.language
                val label = it.label ?: config.label
                // selectionFlags always comes from the configuration, replacing whatever the
                // parsed track held.
                it.copy(label = label, language = language, selectionFlags = config.selectionFlags)
            }
            player.textTracks.addAll(normalizedTracks)
        }

        player.buildTextTracks()

        // currentTracks is read only after buildTextTracks has run.
        val tracks = player.currentTracks
        for (listener in player.listeners) {
            listener.onTracksChanged(tracks)
        }
    }
}
