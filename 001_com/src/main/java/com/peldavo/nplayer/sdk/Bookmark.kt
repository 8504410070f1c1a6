package com.peldavo.nplayer.sdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class Bookmark private constructor(private val uri: Uri, items: List<BookmarkItem>) {
    private val items = items.toMutableList()
    private var dirty = false

    val size: Int get() = items.size

    operator fun get(index: Int): BookmarkItem = items[index]

    operator fun set(index: Int, item: BookmarkItem) {
        items[index] = item
        dirty = true
    }

    fun count(): Int = items.size

    fun add(item: BookmarkItem) {
        // Blank titles are stored as null; other titles are kept unchanged.
        val stored = if (item.title != null && item.title.isBlank()) {
            item.copy(title = null)
        } else {
            item
        }
        items.add(stored)
        // Keeps items ordered by position. The sort is stable, so equal positions stay in
        // insertion order.
        if (items.size > 1) {
            items.sortBy { it.position }
        }
        dirty = true
    }

    fun removeAt(index: Int) {
        items.removeAt(index)
        dirty = true
    }

    fun save() {
        if (!dirty) return
        Executors.newSingleThreadExecutor().submit {
            saveSync()
        }
    }

    internal fun saveSync() {
        if (dirty) {
            runCatching {
                DrmAgent.shared.updateBookmarkItems(uri, items)
                // Cleared only after the update succeeds. On failure the error is swallowed and
                // dirty stays set.
                dirty = false
            }
        }
    }

    companion object {
        internal fun load(uri: Uri, completion: (Result<Bookmark>) -> Unit) {
            Executors.newSingleThreadExecutor().submit {
                val result = runCatching {
                    val items = DrmAgent.shared.getBookmarkItems(uri)
                    Bookmark(uri, items)
                }
                // Completion always runs on the main thread, on success or failure.
                Handler(Looper.getMainLooper()).post {
                    completion(result)
                }
            }
        }
    }
}
