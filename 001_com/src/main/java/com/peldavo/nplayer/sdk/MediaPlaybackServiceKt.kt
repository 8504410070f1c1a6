/*
 * Defines the SAMI mime constant and an extension that rebuilds a media item. If the item's
 * request metadata has no media URI, the extension copies in its local configuration URI;
 * otherwise the item is rebuilt unchanged.
 */
@file:JvmName("MediaPlaybackServiceKt")

package com.peldavo.nplayer.sdk

import androidx.media3.common.MediaItem

const val MimeTypes_APPLICATION_SAMI = "application/smil+xml"

internal fun MediaItem.toUpdatedItem(): MediaItem {
    val mediaItem = this
    val mediaItemBuilder = mediaItem.buildUpon()
    val requestMetadata = mediaItem.requestMetadata
    if (requestMetadata.mediaUri == null) {
        mediaItemBuilder.setRequestMetadata(requestMetadata.buildUpon()
            .setMediaUri(mediaItem.localConfiguration?.uri)
            .build())
    }
    return mediaItemBuilder.build()
}
