/*
 * Exposes the player's current tracks as lists of SDK track wrappers, one list per type, and
 * changes which track plays by editing the player's track selection parameters with per-group
 * overrides. Each list flattens every supported group of its type into one wrapper per track
 * index. A wrapper keeps its group and index, which selectTrack turns back into an override.
 * Selection builds on the existing parameters, so overrides for other groups stay in place;
 * deselection acts only on subtitles.
 */
package com.peldavo.nplayer.sdk.extensions

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.AudioTrack
import com.peldavo.nplayer.sdk.SubtitleTrack
import com.peldavo.nplayer.sdk.Track
import com.peldavo.nplayer.sdk.VideoTrack

// Video groups are accepted even when they exceed the device's format capabilities.
val Player.videoTracks: List<Track>
    get() =
        currentTracks.groups
            .filter { it.isSupported(true) && it.type == C.TRACK_TYPE_VIDEO }
            .flatMap {
                // Naming the group frees the inner lambda's implicit parameter for the track
                // index; a group of length 3 yields wrappers for indices 0, 1 and 2.
                val trackGroup = it
                (0 until trackGroup.length).map { VideoTrack(trackGroup, it) }
            }

/**
 * Audio and text groups are kept only when the device fully supports them, unlike video.
 */
val Player.audioTracks: List<Track>
    get() =
        currentTracks.groups
            .filter { it.isSupported && it.type == C.TRACK_TYPE_AUDIO }
            .flatMap {
                val trackGroup = it
                (0 until trackGroup.length).map { AudioTrack(trackGroup, it) }
            }

@OptIn(UnstableApi::class)
val Player.subtitleTracks: List<Track>
    get() =
        currentTracks.groups
            .filter { it.isSupported && it.type == C.TRACK_TYPE_TEXT }
            .flatMap {
                val trackGroup = it
                (0 until trackGroup.length).map { SubtitleTrack(trackGroup, it) }
            }

@OptIn(UnstableApi::class)
fun Player.selectTrack(track: Track) {
    val builder = trackSelectionParameters.buildUpon()
    // For cue-format subtitles, overrides on any group that holds a cue-format track are cleared
    // first, so only the new choice stays forced.
    if (track.format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES) {
        trackSelectionParameters.overrides.keys.forEach { group ->
            for (i in 0 until group.length) {
                if (group.getFormat(i).sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES) {
                    builder.clearOverride(group).build()
                }
            }
        }
    }
    // Overrides are keyed by group, so this replaces any earlier override for the same group.
    trackSelectionParameters =
        builder
            .addOverride(
                TrackSelectionOverride(track.tracksGroup.mediaTrackGroup, track.index),
            ).build()
}

/**
 * Only a subtitle track is handled, by dropping the override for its group; other track types are
 * ignored.
 */
fun Player.deselectTrack(track: Track) {
    when (track) {
        is SubtitleTrack ->
            trackSelectionParameters =
                trackSelectionParameters
                    .buildUpon()
                    .clearOverride(track.tracksGroup.mediaTrackGroup)
                    .build()
        else -> Unit
    }
}
