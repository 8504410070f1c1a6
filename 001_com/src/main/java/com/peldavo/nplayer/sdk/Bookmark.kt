/*
 * Holds the bookmark items of one URI, edited in memory and written back through DrmAgent. load
 * reads the items on a shared single-thread executor and delivers the result on the main thread.
 * Each edit sets dirty; save and saveSync write a snapshot only when dirty, and a failed write
 * sets dirty again so the next save retries.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class Bookmark private constructor(private val uri: Uri, items: List<BookmarkItem>) {
    private val items = items.toMutableList()
    /**
     * Volatile because the executor thread sets it on a failed write while callers read and clear
     * it.
     */
    @Volatile
    private var dirty = false

    val size: Int get() = items.size

    operator fun get(index: Int): BookmarkItem = items[index]

    operator fun set(index: Int, item: BookmarkItem) {
        items[index] = item
        dirty = true
    }

    fun count(): Int = items.size

    fun add(item: BookmarkItem) {
        // A blank title such as "  " is stored as null.
        val stored = if (item.title != null && item.title.isBlank()) {
            item.copy(title = null)
        } else {
            item
        }
        items.add(stored)
        if (items.size > 1) {
            // Kept ordered by position; the stable sort leaves equal positions in insertion order.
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
        // The copy keeps later edits out of the pending write; clearing dirty first means edits
        // made during the write mark it dirty again.
        val snapshot = items.toMutableList()
        dirty = false
        executor.submit {
            saveItems(snapshot)
        }
    }

    internal fun saveSync() {
        if (dirty) {
            val snapshot = items.toMutableList()
            dirty = false
            saveItems(snapshot)
        }
    }

    private fun saveItems(snapshot: MutableList<BookmarkItem>) {
        runCatching {
            DrmAgent.shared.updateBookmarkItems(uri, snapshot)
        }.onFailure {
            // On failure the error is swallowed and dirty is set again.
            dirty = true
        }
    }

    companion object {
        /**
         * One thread, so loads and saves run one at a time in submission order.
         */
        private val executor = Executors.newSingleThreadExecutor()

        internal fun load(uri: Uri, completion: (Result<Bookmark>) -> Unit) {
            executor.submit {
                val result = runCatching {
                    val items = DrmAgent.shared.getBookmarkItems(uri)
                    Bookmark(uri, items)
                }
                Handler(Looper.getMainLooper()).post {
                    completion(result)
                }
            }
        }
    }
}
