package com.peldavo.nplayer.sdk

import android.net.Uri
import androidx.media3.common.MediaItem

/**
 * A function that extracts subtitle configurations from a media item entry.
 *
 * This mapper extracts all subtitle URIs configured for a media item and pairs them
 * with the media item's URI.
 */
internal object SubtitleUriMapper : (Map.Entry<Uri, MediaItem>) -> List<Pair<Uri, Uri?>>? {
    override fun invoke(it: Map.Entry<Uri, MediaItem>): List<Pair<Uri, Uri?>>? {
        val uri = it.key
        val subtitleConfigurations = it.value.localConfiguration?.subtitleConfigurations
        // Null rather than an empty list when the item has no local configuration; every pair
        // repeats the entry's key URI.
        return subtitleConfigurations?.map { i -> Pair(uri, i.uri) }
    }

}
