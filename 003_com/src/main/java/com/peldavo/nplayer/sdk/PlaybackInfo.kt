/*
 * Saved playback state for one media URI; toEntity turns URIs into strings and durations into
 * milliseconds for storage, and leaves expiresOn out.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import java.time.Duration
import java.time.Instant

internal data class PlaybackInfo(
    val uri: Uri,
    val artworkUri: Uri?,
    val lastPlayedTime: Duration?,
    val duration: Duration?,
    val expiresOn: Instant?,
) {
    internal fun toEntity() = PlaybackInfoEntity(
        uri = uri.toString(),
        artworkUri = artworkUri?.toString(),
        lastPlayedTimeMs = lastPlayedTime?.toMillis(),
        durationMs = duration?.toMillis(),
    )
}
