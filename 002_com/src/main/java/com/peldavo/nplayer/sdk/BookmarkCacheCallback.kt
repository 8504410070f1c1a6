package com.peldavo.nplayer.sdk

import android.net.Uri

/**
 * A callback wrapper that caches bookmarks in memory.
 *
 * This class wraps a callback function and automatically caches successfully retrieved bookmarks
 * in the [DrmAgent]'s in-memory cache for quick access.
 *
 * @property callback The original callback function to invoke.
 * @property drmAgent The [DrmAgent] instance used to store cached bookmarks.
 * @property uri The URI of the bookmarked content.
 */
internal class BookmarkCacheCallback(
    val callback: (Result<Bookmark>) -> Unit,
    val drmAgent: DrmAgent,
    val uri: Uri) : (Result<Bookmark>) -> Unit
{
    override fun invoke(result: Result<Bookmark>)
    {
        // Only successful bookmarks are cached; failures leave any earlier entry for this URI in
        // place.
        result.getOrNull()?.let {
            drmAgent.loadedBookmarks[uri] = it
        }
        // The cache is written first, so the callback can already read the new entry.
        callback.invoke(result)
    }
}
