/*
 * Holds one content item's bookmark list in memory, loaded off the main thread through DrmAgent
 * and written back through it. Edits mark the list dirty; save snapshots the list and writes it on
 * a single background thread, and a failed or rejected write sets the dirty flag again so a later
 * save retries. Completion callbacks and flag restores run on the main looper. After release,
 * saves are rejected and only restore the dirty flag.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * A class that represents bookmarks.
 */
class Bookmark private constructor(
    val uri: Uri,
    items: List<BookmarkItem>
) {
    private val items = items.toMutableList()
    private var dirty = false
    private val saveExecutor: ExecutorService =
        Executors.newSingleThreadExecutor()

    /** A convenience field for [items].size. */
    val size: Int
        get() = items.size

    operator fun get(index: Int): BookmarkItem = items[index]
    operator fun set(index: Int, item: BookmarkItem) {
        items[index] = item
        dirty = true
    }

    fun count(): Int = items.size

    fun add(item: BookmarkItem) {
        // A blank title is stored as null, while a null title makes the test null and the item is
        // kept as is.
        val item = when (item.title?.isBlank()) {
            true -> item.copy(title = null)
            else -> item
        }
        items.add(item)
        if (items.size > 1)
            // Keeps items ordered by position so indexes follow playback order; a single item
            // needs no sort.
            items.sortBy { it.position }
        dirty = true
    }

    fun removeAt(index: Int) {
        items.removeAt(index)
        dirty = true
    }

    /**
     * Requests the bookmark to be saved to the underlying storage. This is an asynchronous
     * operation.
     */
    fun save() {
        if (!dirty) return
        // Cleared before queuing so edits made during the write mark the list dirty again, while
        // the snapshot keeps those edits out of this write.
        dirty = false
        val items = items.toList()
        try {
            saveExecutor.execute {
                runCatching {
                    DrmAgent.shared.updateBookmarkItems(uri, items)
                }.onFailure {
                    Handler(Looper.getMainLooper()).post { dirty = true }
                }
            }
        } catch (e: RejectedExecutionException) {
            dirty = true
            Log.w(TAG, "bookmark save rejected: executor already shut down", e)
        }
    }

    fun release() {
        saveExecutor.shutdown()
    }

    companion object {
        private const val TAG = "Bookmark"

        internal fun load(uri: Uri, completion: (Result<Bookmark>) -> Unit) {
            val executor = Executors.newSingleThreadExecutor()
            try {
                executor.execute {
                    runCatching {
                        val items = DrmAgent.shared.getBookmarkItems(uri)
                        Bookmark(uri, items)
                    }.also {
                        Handler(Looper.getMainLooper()).post {
                            completion(it)
                        }
                    }
                }
            } finally {
                // Shutdown still lets the already queued load run, then frees this one-off thread.
                executor.shutdown()
            }
        }
    }
}
