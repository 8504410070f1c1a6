/*
 * Queues media downloads in a Room table, hands them to Android's system DownloadManager up to a
 * parallel limit, and copies each finished file to its destination. add() inserts a Pending row
 * and calls processQueue, which promotes Pending rows to Downloading, either resuming a paused
 * system task or enqueuing a new request that writes into a temp directory. While any row is
 * Downloading, a background thread polls once a second to store byte counts and mark system
 * failures. handleDownloadComplete, given an intent carrying a system download id, reads that
 * task's final state and on success copies the file on a single-thread executor. Listeners are
 * told of additions, removals, status changes and progress, and items with a DRM auth key also
 * report start, failure, cancel and completion to DrmAgent.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.util.Log
import androidx.core.net.toFile
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.peldavo.nplayer.sdk.DownloadItem.Status
import com.peldavo.nplayer.sdk.DownloadItem.Status.Completed
import com.peldavo.nplayer.sdk.DownloadItem.Status.Downloading
import com.peldavo.nplayer.sdk.DownloadItem.Status.Failed
import com.peldavo.nplayer.sdk.DownloadItem.Status.Paused
import com.peldavo.nplayer.sdk.DownloadItem.Status.Pending
import com.peldavo.nplayer.sdk.extensions.getDownloadPath
import com.peldavo.nplayer.sdk.extensions.getUri
import com.peldavo.nplayer.sdk.extensions.urlWithConfigurations
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Instances come only from create() in the companion, which keeps one shared instance.
 */
class DownloadManager private constructor(private val context: Context) {
    private val database: DownloadDatabase
    private val systemDownloadManager: android.app.DownloadManager
    /**
     * Set and cleared only by processQueue, according to whether any row is Downloading.
     */
    private var progressTimer: Thread? = null
    /**
     * One worker thread, so completeDownload copies run one at a time and off the caller's thread.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(1)

    /**
     * System downloads land in this temp folder, and completeDownload copies them from here to
     * each item's toUri.
     */
    private val tempDirUri: Uri

    interface Listener {
        fun onItemAdded(item: DownloadItem) {}
        fun onItemRemoved(item: DownloadItem) {}
        fun onStatusChanged(item: DownloadItem) {}
        fun onProgressUpdated(item: DownloadItem) {}
    }

    /**
     * Copy-on-write so the polling thread, the executor and callers can iterate while listeners
     * are added or removed.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Base directory for add(MediaItem) destinations. It must be a file URI because add calls
     * toFile() on it, and changing it affects only items added afterwards.
     */
    var downloadsUri: Uri = Uri.fromFile(context.filesDir)
        set(value) {
            field = value
        }

    /**
     * Limits how many rows processQueue moves to Downloading. Lowering it stops no running task;
     * it only blocks new starts until the count falls below it.
     */
    var maxParallelDownloads: Int = 3

    init {
        systemDownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        // Main-thread queries are allowed because every DAO call here runs synchronously on
        // whatever thread calls in. The 1→2 migration adds a nullable allows_cellular_access
        // column, so older rows read null, which processQueue treats as allowed.
        database = Room.databaseBuilder(context, DownloadDatabase::class.java, "download.db")
                .allowMainThreadQueries()
                .addMigrations(object : Migration(1, 2) {
                    override fun migrate(db: SupportSQLiteDatabase) {
                        db.execSQL("ALTER TABLE DownloadItemEntity ADD COLUMN allows_cellular_access INTEGER")
                    }
                })
                .build()
        // requireNotNull makes construction fail when no external files dir is available, and
        // mkdirs ensures the folder exists before any request targets it.
        val tmpDir = File(requireNotNull(context.getExternalFilesDir(null)), "/tmp").also { it.mkdirs() }
        tempDirUri = Uri.fromFile(tmpDir)
    }

    internal fun handleDownloadComplete(intent: Intent) {
        val taskId = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1).let { it.toLong() }
        handleTaskUpdate(taskId)
        processQueue()
    }

    /**
     * Returns silently when no row owns this task id. Running, pending or paused system states
     * fall through with no change; only success, failure or a task the system no longer knows
     * about alter the row.
     */
    private fun handleTaskUpdate(taskId: Long) {
        val query = android.app.DownloadManager.Query().setFilterById(taskId)
        systemDownloadManager.query(query).use { cursor ->
            val downloadItem = database.downloadItemEntityDao().findByTaskId(taskId) ?: return

            if (cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS))

                when (status) {
                    android.app.DownloadManager.STATUS_SUCCESSFUL -> {
                        val localUri = cursor.getString(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI))
                        // The row stays Downloading until the copy ends, so the processQueue below
                        // still counts it as active. The second processQueue here runs after the
                        // row is Completed, freeing its slot.
                        executor.execute {
                            completeDownload(downloadItem, localUri, taskId)
                            processQueue()
                        }
                    }

                    android.app.DownloadManager.STATUS_FAILED -> {
                        val reason = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_REASON))
                        // markFailed clears the row's taskId, so a later resume enqueues a fresh
                        // request. Removing the system task also deletes its partial file.
                        markFailed(downloadItem, reason)
                        systemDownloadManager.remove(taskId)
                    }
                }
            } else {
                // The system no longer has this task, so the row is deleted and keyed items are
                // reported as Canceled.
                deleteEntities(downloadItem)
                val notification = NotifyDownloadStatus.Canceled
                downloadItem.authKey?.let { authKey ->
                    DrmAgent.shared.notifyDownloadStatus(authKey, Uri.parse(downloadItem.fromUri), notification)
                }
                systemDownloadManager.remove(taskId)
            }
        }
        processQueue()
    }

    /**
     * Each pass re-reads counts from the database. Either the first Pending row the DAO returns
     * moves to Downloading or Failed, or the loop breaks. Example: with a limit of 3, 2 rows
     * Downloading and 4 Pending, one row is promoted, then the next pass sees 3 and stops. The
     * polling thread is started or stopped before the limit check, so it stops as soon as nothing
     * is Downloading.
     */
    private fun processQueue() {
        while (true) {
            val activeCount = database.downloadItemEntityDao().getAllByStatus(Downloading.value).count()
            if (activeCount > 0) {
                if (progressTimer == null) {
                    progressTimer = startProgressTimer()
                }
            } else {
                progressTimer?.interrupt()
                progressTimer = null
            }
            if (activeCount >= maxParallelDownloads) {
                break
            }

            val nextItem = database.downloadItemEntityDao().getAllByStatus(Pending.value).firstOrNull()
                ?: break
            // A Pending row keeps a taskId only after pause followed by resume. If that system
            // task is still paused it is resumed; in any other state a new request is made.
            val downloadingTaskId = nextItem.taskId?.let { taskId ->
                val status = getStatus(systemDownloadManager, taskId)
                when (status) {
                    android.app.DownloadManager.STATUS_PAUSED -> taskId
                    else -> null
                }
            }

            if (downloadingTaskId != null) {
                // Resume the paused system task
                resumeDownload(context, downloadingTaskId)
                nextItem.status = Downloading.value
                database.downloadItemEntityDao().update(nextItem)
                notifyStatusChanged(nextItem.toDomain())
                // Loops back so the count includes the resumed row.
                continue
            }

            try {
                val uri = Uri.parse(nextItem.fromUri)
                // A non-null auth key means the actual download URL comes from DrmAgent. If none
                // is returned, the exception is caught below and the row is marked Failed.
                val authKey = DrmAgent.shared.issueAuthKey(AuthKeyFor.Downloading, uri)
                val downloadUri = if (authKey != null) {
                    DrmAgent.shared.getDownloadUri(authKey) ?: throw UnauthorizedException("Unauthorized")
                } else {
                    uri
                }

                // The temp name is the source's last path segment. resolveInside throws when that
                // segment escapes the temp folder, and the row is then marked Failed with
                // ERROR_CODE_UNSPECIFIED.
                val filename = uri.lastPathSegment ?: "untitled"
                val request = android.app.DownloadManager.Request(downloadUri)
                        .setTitle(filename)
                        .setDescription(nextItem.displayPath)
                        .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setDestinationUri(Uri.fromFile(resolveInside(tempDirUri.toFile(), filename)))
                        .setAllowedOverMetered(nextItem.allowsCellularAccess != false)

                // Remove existing task if any
                nextItem.taskId?.let {
                    // Drops the row's older system task, which here is not paused, so it cannot
                    // keep running beside the new one.
                    systemDownloadManager.remove(it)
                }

                val taskId = systemDownloadManager.enqueue(request)

                markDownloading(nextItem, taskId, authKey)
            } catch (e: MediaPlayerException) {
                markFailed(nextItem, e.errorCode)
            } catch (e: Exception) {
                markFailed(nextItem, PlaybackException.ERROR_CODE_UNSPECIFIED)
            }
        }
    }

    // Polls the system download manager while downloads are active
    private fun startProgressTimer(): Thread {
        // Interruption from processQueue ends the loop, either at the isInterrupted check or
        // through the sleep's InterruptedException. This thread never calls processQueue, so a
        // failure it finds doesn't start the next item until another call runs the queue.
        return object : Thread() {
            override fun run() {
                while (!isInterrupted) {
                    updateProgress()
                    updateStatus()
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
        }.apply { start() }
    }

    /**
     * Only running system tasks are read, and tasks with no matching row are skipped. The system
     * reports a total size of -1 until the size is known, and that value is stored as is.
     */
    private fun updateProgress() {
        val query = android.app.DownloadManager.Query()
                .setFilterByStatus(android.app.DownloadManager.STATUS_RUNNING)
        systemDownloadManager.query(query).use { cursor ->
            while (cursor.moveToNext()) {
                val taskId = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID))
                val downloadedSize = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val fileSize = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val item = database.downloadItemEntityDao().findByTaskId(taskId) ?: continue
                item.downloadedSize = downloadedSize
                item.fileSize = fileSize
                database.downloadItemEntityDao().update(item)
                val domainItem = item.toDomain()
                listeners.forEach { it.onProgressUpdated(domainItem) }
            }
        }
    }

    private fun updateStatus() {
        for (item in database.downloadItemEntityDao().getAllByStatus(Downloading.value)) {
            val taskId = item.taskId ?: break
            val query = android.app.DownloadManager.Query().setFilterById(taskId)
            systemDownloadManager.query(query).use { cursor ->
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS))
                    val reason = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_REASON))
                    // Successful tasks are left to handleDownloadComplete, which does the copy.
                    if (status == android.app.DownloadManager.STATUS_FAILED) {
                        markFailed(item, reason)
                    }
                }
            }
        }
    }

    private fun notifyStatusChanged(item: DownloadItem) {
        listeners.forEach { it.onStatusChanged(item) }
    }

    /**
     * The row is saved before listeners and DrmAgent hear of it, and only keyed items send
     * Started.
     */
    private fun markDownloading(item: DownloadItemEntity, taskId: Long, authKey: String?) {
        item.taskId = taskId
        item.authKey = authKey
        item.status = Downloading.value
        database.downloadItemEntityDao().update(item)
        notifyStatusChanged(item.toDomain())

        val notification = NotifyDownloadStatus.Started
        authKey?.let { authKey ->
            DrmAgent.shared.notifyDownloadStatus(authKey, Uri.parse(item.fromUri), notification)
        }
    }

    /**
     * Clearing taskId means a resumed row gets a new system request instead of resuming the failed
     * one.
     */
    private fun markFailed(item: DownloadItemEntity, reason: Int) {
        Log.i("DownloadManager", "Failed: ${reason}")
        item.taskId = null
        item.status = Failed.value
        item.failedReason = reason
        database.downloadItemEntityDao().update(item)
        notifyStatusChanged(item.toDomain())

        val notification = NotifyDownloadStatus.Failed
        item.authKey?.let { authKey ->
            DrmAgent.shared.notifyDownloadStatus(authKey, Uri.parse(item.fromUri), notification)
        }
    }

    private fun completeDownload(item: DownloadItemEntity, uri: String?, taskId: Long) {
        val srcUri = Uri.parse(uri)

        // Move it
        try {
            // toFile throws for non-file URIs. That error, like a failed copy, marks the item
            // Failed.
            val src = srcUri.toFile()
            val dst = Uri.parse(item.toUri)
            val dstFile = dst.toFile()
            // Overwrites any existing file at the destination, and copyTo creates missing parent
            // directories. The temp file is deleted when the system task is removed at the end.
            src.copyTo(dstFile, true)

            // Update item
            item.status = Completed.value
            // The last progress poll may lag behind the final size, so the completed size is
            // taken from the copied file.
            item.fileSize = dstFile.length()
            item.downloadedSize = item.fileSize
            database.downloadItemEntityDao().update(item)

            if (item.authKey != null) {
                val staticUri = Uri.parse(item.fromUri)
                val cdnUri = Uri.parse(item.toUri)

                // The destination file URI gets the source's encoded query. For example, a source
                // query of a=1 gives the destination URI plus ?a=1, which is committed for the
                // auth key.
                val offlineUri = cdnUri.buildUpon()
                        .encodedQuery(staticUri.encodedQuery)
                        .build()

                DrmAgent.shared.commitOfflineUri(item.authKey!!, offlineUri)
            }
        } catch (e: Exception) {
            // If commitOfflineUri throws after the Completed row was saved, markFailed overwrites
            // it with Failed. The early return skips the Completed notice.
            Log.e("DownloadManager", "Failed to move file", e)
            markFailed(item, PlaybackException.ERROR_CODE_UNSPECIFIED)
            systemDownloadManager.remove(taskId)
            return
        }

        // Listeners learn of completion only after the copy, the row update and any DRM commit
        // have all succeeded.
        notifyStatusChanged(item.toDomain())
        val notification = NotifyDownloadStatus.Completed
        item.authKey?.let { authKey ->
            DrmAgent.shared.notifyDownloadStatus(authKey, Uri.parse(item.fromUri), notification)
        }

        systemDownloadManager.remove(taskId)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * The destination is the custom download path, or else the media URI's path, under
     * downloadsUri. For example, "/videos/a.mp4" gives downloadsUri's folder plus videos/a.mp4,
     * while a path climbing out with ".." throws before anything is stored. A missing source URL
     * also throws here.
     */
    fun add(mediaItem: MediaItem, allowsCellularAccess: Boolean = true): UUID {
        val fromUri = mediaItem.urlWithConfigurations()
        requireNotNull(fromUri)
        val mediaMetadata = mediaItem.mediaMetadata

        // Custom download path, else the path of the media URI
        val displayPath = getDownloadPath(mediaMetadata)
                ?: (requireNotNull(mediaItem.getUri()).path ?: "/")
        val toUri = Uri.fromFile(resolveInside(downloadsUri.toFile(), displayPath))

        val downloadItem = DownloadItemEntity(
                fromUri = fromUri.toString(),
                toUri = toUri.toString(),
                displayPath = displayPath,
                status = Pending.value,
                allowsCellularAccess = allowsCellularAccess
        )

        database.downloadItemEntityDao().insert(downloadItem)
        val domainItem = downloadItem.toDomain()
        listeners.forEach { it.onItemAdded(domainItem) }

        processQueue()
        // This id is what remove, pause and resume look rows up by.
        return downloadItem.id
    }

    /**
     * toUri is used exactly as given, with no resolveInside check and no link to downloadsUri. It
     * must be a file URI, or completeDownload marks the item Failed.
     */
    fun add(fromUri: Uri, toUri: Uri, allowsCellularAccess: Boolean = true): UUID {
        val filename = toUri.lastPathSegment ?: "untitled"
        val downloadItem = DownloadItemEntity(
                fromUri = fromUri.toString(),
                toUri = toUri.toString(),
                displayPath = filename,
                status = Pending.value,
                allowsCellularAccess = allowsCellularAccess
        )
        database.downloadItemEntityDao().insert(downloadItem)
        val domainItem = downloadItem.toDomain()
        listeners.forEach { it.onItemAdded(domainItem) }

        processQueue()
        return downloadItem.id
    }

    /**
     * Deletes the row and any system task, even mid-download, and then refills the freed slot. No
     * Canceled report goes to DrmAgent on this path.
     */
    fun remove(id: UUID) {
        val item = database.downloadItemEntityDao().findById(id) ?: return
        deleteEntities(item)
        processQueue()
    }

    /**
     * No processQueue here, since Completed rows hold no download slot.
     */
    fun removeCompleted() {
        val items = database.downloadItemEntityDao().getAllByStatus(Completed.value).toTypedArray()
        deleteEntities(*items)
    }

    fun removeAll() {
        val items = database.downloadItemEntityDao().getAll().toTypedArray()
        deleteEntities(*items)
        reset(systemDownloadManager)
    }

    /**
     * Has an effect only on Downloading or Pending rows; other states are left unchanged.
     */
    fun pause(id: UUID) {
        val item = database.downloadItemEntityDao().findById(id) ?: return
        pauseEntities(item)
    }

    fun pauseAll() {
        val entities = database.downloadItemEntityDao().getAll().toTypedArray()
        pauseEntities(*entities)
    }

    fun resume(id: UUID) {
        val item = database.downloadItemEntityDao().findById(id) ?: return
        resumeEntities(item)
    }

    fun resumeAll() {
        val entities = database.downloadItemEntityDao().getAll().toTypedArray()
        resumeEntities(*entities)
    }

    fun getItems(): List<DownloadItem> {
        val items = database.downloadItemEntityDao().getAll()
        return items.map { it.toDomain() }
    }

    fun getItemsByStatus(status: Status): List<DownloadItem> {
        val items = database.downloadItemEntityDao().getAllByStatus(status.value)
        return items.map { it.toDomain() }
    }

    private fun deleteEntities(vararg items: DownloadItemEntity) {
        if (items.isEmpty()) {
            return
        }

        database.downloadItemEntityDao().deleteMany(*items)

        // Handle task
        val taskIds = items.mapNotNull {
            it.taskId
        }.toLongArray()
        if (taskIds.isNotEmpty()) {
            systemDownloadManager.remove(*taskIds)
        }

        // Notify
        items.forEach { item ->
            val domainItem = item.toDomain()
            listeners.forEach { it.onItemRemoved(domainItem) }
        }
    }

    /**
     * taskId is kept so that a later resume can continue the paused system task. A Pending row
     * without a task is simply held out of the queue. processQueue then fills any slots this
     * freed.
     */
    private fun pauseEntities(vararg items: DownloadItemEntity) {
        items.forEach { item ->
            if (item.status == Downloading.value || item.status == Pending.value) {
                item.taskId?.let { taskId ->
                    pauseDownload(context, taskId)
                }
                item.status = Paused.value
                database.downloadItemEntityDao().update(item)
                notifyStatusChanged(item.toDomain())
            }
        }

        processQueue()
    }

    /**
     * Paused and Failed rows go back to Pending and failedReason is not cleared. A Failed row has
     * no taskId, so it is downloaded from the start.
     */
    private fun resumeEntities(vararg items: DownloadItemEntity) {
        items.forEach { item ->
            if (item.status == Paused.value || item.status == Failed.value) {
                item.status = Pending.value
                database.downloadItemEntityDao().update(item)
                notifyStatusChanged(item.toDomain())
            }
        }

        processQueue()
    }

    internal fun formatFileSize(size: Long): String {
        // Formats with the context's locale and size units, for display.
        return Formatter.formatFileSize(context, size)
    }

    /**
     * Canonical paths resolve ".." and symlinks, and the separator in the prefix test stops a
     * sibling such as base-other from passing as inside base. For example, base /d with "a/b"
     * passes, while "../e" resolves to /e and throws. The file is returned in its non-canonical
     * form.
     */
    private fun resolveInside(baseDir: File, path: String): File {
        val file = File(baseDir, path)
        val base = baseDir.canonicalFile
        val resolved = file.canonicalFile
        require(resolved == base || resolved.path.startsWith(base.path + File.separator)) {
            "Path is outside of the base directory: $path"
        }
        return file
    }

    /**
     * create uses double-checked locking on the volatile instance, and later calls ignore their
     * context and return the existing manager. shared throws IllegalStateException until create
     * has run.
     */
    companion object {
        @Volatile
        private var instance: DownloadManager? = null

        @JvmStatic
        val shared: DownloadManager
            get() = checkNotNull(instance)

        internal fun create(context: Context): DownloadManager {
            return instance ?: synchronized(this) {
                instance ?: DownloadManager(context).also { instance = it }
            }
        }
    }
}
