package com.peldavo.nplayer.sdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * A bookmark represents a collection of bookmarks of a given media.
 * Bookmarks are accessed by URI and contain a list of [BookmarkItem] objects.
 * <h2>Loading bookmarks</h2>
 * To load bookmarks using a given uri call `Bookmark.load` with a completion handler:
 * ```
 * Bookmark.load(uri) { result ->
 *     result.onSuccess {
 *         // it: Bookmark
 *     }
 * }
 * ```
 * A bookmark handle contains the uri and list of [BookmarkItem] for the given uri.
 * It also contains a [dirty] flag to indicate whether it needs to be saved after adding or removing bookmarks.
 * <h2>Adding and removing bookmarks</h2>
 * To add or remove bookmarks to a bookmark object use the `add` and `removeAt` functions.
 * When changes to bookmarks are made the instance must be saved using `save`.
 *
 * <h2>Saving bookmarks</h2>
 * Changes to a bookmarks list must be saved using `Bookmark.save`. Saving is asynchronous.
 * If the bookmark object or the app is closed without saving, the bookmarks will not be saved and changes made discarded.
 *
 * @property uri the media URI the bookmarks are associated with
 * @property dirty indicates whether the bookmark list has been modified
 * @property items the bookmark objects stored
 */
class Bookmark private constructor(private val uri: Uri, list: List<BookmarkItem>) {
    val size: Int
        get() = items.size

    /**
     * Reading does not mark the list as changed; only set, add and removeAt do.
     */
    operator fun get(index: Int): BookmarkItem {
        return items[index]
    }

    operator fun set(index: Int, item: BookmarkItem) {
        items[index] = item
        dirty = true
    }

    /** set of bookmark objects at given uri. */
    private val items: MutableList<BookmarkItem> = list.toMutableList()

    /** indicator whether this bookmark has been modified */
    @Volatile
    private var dirty: Boolean = false

    /** current number of bookmark items */
    fun count(): Int {
        return items.size
    }

    /**
     * Add a new bookmark. A blank title is replaced by no title.
     * To save the changes, client must call [save].
     * @param item to add
     */
    fun add(item: BookmarkItem) {
        val title = item.title
        // A title that is empty or only whitespace is stored as null.
        val item = if (title != null && title.isBlank()) {
            item.copy(title = null)
        } else {
            item
        }
        items += item // Add at end
        // The sort is stable, so a new item whose position equals an existing one's goes after it.
        if (items.size > 1) {
            // Need to sort if we have more than 1 item
            items.sortWith(compareBy { it.position })
        }
        dirty = true
    }

    /**
     * Removes a bookmark at a given index.
     * - Parameter index: the index to remove at
     */
    fun removeAt(index: Int) {
        items.removeAt(index)
        dirty = true
    }

    /**
     * Submits save of any changes made.
     */
    fun save() {
        // When nothing has changed, no background thread is started.
        if (!dirty) {
            return
        }

        // Returns before the write finishes. The list is copied and dirty cleared here, so edits
        // made during the write neither race it nor are lost; the write runs on the shared
        // single-thread executor.
        val snapshot = items.toList()
        dirty = false
        executor.submit {
            saveItems(snapshot)
        }
    }

    /**
     * Synchronize the store representation.
     * This is only done  when [dirty] is true.
     */
    internal fun saveSync() {
        if (!dirty) {
            return
        }

        val snapshot = items.toList()
        dirty = false
        saveItems(snapshot)
    }

    private fun saveItems(snapshot: List<BookmarkItem>) {
        // Errors from the update are swallowed. dirty is set again, so a later save tries again.
        runCatching {
            val agent = DrmAgent.shared
            agent.updateBookmarkItems(uri, snapshot)
        }.onFailure {
            dirty = true
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()

        private fun loadAndDeliver(uri: Uri, completion: (Result<Bookmark>) -> Unit) {
            // Any exception from loading becomes a failed Result instead of escaping the
            // background thread.
            val result = kotlin.runCatching {
                val bookmarkItems = DrmAgent.shared.getBookmarkItems(uri)
                Bookmark(uri, bookmarkItems)
            }
            // The completion always runs on the main thread, on success and on failure.
            Handler(Looper.getMainLooper()).post {
                deliverResult(completion, result)
            }
        }

        /**
         * Loads bookmarks for given url.
         * The result of the fetch is posted to the main thread. The result either contains a valid bookmark when
         * successful, otherwise the failure indicating the reason.
         *
         * @param uri the URI to load bookmarks for
         * @param completion call when done loading
         */
        internal fun load(uri: Uri, completion: (Result<Bookmark>) -> Unit) {
            executor.submit {
                loadAndDeliver(uri, completion)
            }
        }

        private fun deliverResult(completion: (Result<Bookmark>) -> Unit, value: Result<Bookmark>) {
            completion(value)
        }
    }
}
