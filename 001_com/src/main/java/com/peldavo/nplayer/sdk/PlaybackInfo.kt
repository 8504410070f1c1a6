/*
 * Holds one URL's playback state and converts it to a storable entity.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import java.time.Duration
import java.time.Instant

data class PlaybackInfo(val uri: Uri, val artworkUri: Uri?, val lastPlayedTime: Duration?, val duration: Duration?, val expiresOn: Instant?) {

    /**
     * URIs become strings and durations become milliseconds; null values stay null.
     */
    internal fun toEntity(): PlaybackInfoEntity {

        return PlaybackInfoEntity(
            uri = uri.toString(),
            artworkUri = artworkUri?.toString(),
            lastPlayedTime = lastPlayedTime?.toMillis(),
            duration = duration?.toMillis()
        )
    }
}
