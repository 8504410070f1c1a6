/*
 * Extension properties flatten the player's current track groups into lists of video, audio and
 * subtitle track wrappers, with one wrapper per track index in each supported group of the
 * matching type. selectTrack and deselectTrack rebuild trackSelectionParameters by adding or
 * clearing overrides keyed by a track's media group. Assigning the property is what applies each
 * change.
 */
package com.peldavo.nplayer.sdk.extensions

import androidx.annotation.OptIn
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.AudioTrack
import com.peldavo.nplayer.sdk.SubtitleTrack
import com.peldavo.nplayer.sdk.Track
import com.peldavo.nplayer.sdk.VideoTrack

/**
 * Passing true to isSupported also counts video tracks that exceed the device's reported
 * capabilities, while the audio and subtitle lists use the default check.
 */
val Player.videoTracks: List<Track> get() = this.currentTracks.groups
    .filter { it.isSupported(true) && it.type == androidx.media3.common.C.TRACK_TYPE_VIDEO }
    .flatMap { group -> (0..<group.length).map { index -> VideoTrack(group, index) } }

val Player.audioTracks: List<Track> get() = this.currentTracks.groups
    .filter { it.isSupported && it.type == androidx.media3.common.C.TRACK_TYPE_AUDIO }
    .flatMap { group -> (0..<group.length).map { index -> AudioTrack(group, index) } }

@OptIn(UnstableApi::class)
val Player.subtitleTracks: List<Track> get() = this.currentTracks.groups
    .filter { it.isSupported && it.type == androidx.media3.common.C.TRACK_TYPE_TEXT }
    .flatMap { group -> (0..<group.length).map { index -> SubtitleTrack(group, index) } }

@OptIn(UnstableApi::class)
fun Player.selectTrack(track: Track) {
    val parametersBuilder = this.trackSelectionParameters.buildUpon()

    // For a cues-format track, every existing override whose group holds a cues-format track is
    // cleared from the builder first, so the new subtitle override does not sit alongside the old
    // one.
    if (track.format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES) {
        for (override in this.trackSelectionParameters.overrides.keys) {
            val formats = (0..<override.length).map { index -> override.getFormat(index) }
            for (format in formats) {
                if (format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES) {
                    parametersBuilder.clearOverride(override).build()
                }
            }
        }
    }

    // Overrides are keyed by track group, so this replaces any override already held for the same
    // group.
    this.trackSelectionParameters = parametersBuilder
        .addOverride(TrackSelectionOverride(track.tracksGroup.mediaTrackGroup, track.index))
        .build()
}

fun Player.deselectTrack(track: Track) {
    // Only subtitle tracks are handled. Clearing the group's override hands text selection back to
    // the remaining parameters, and other track types stay unchanged.
    if (track is SubtitleTrack) {
        this.trackSelectionParameters = this.trackSelectionParameters
            .buildUpon()
            .clearOverride(track.tracksGroup.mediaTrackGroup)
            .build()
    }
}
