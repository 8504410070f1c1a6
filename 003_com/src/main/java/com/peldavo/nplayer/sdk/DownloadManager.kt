/*
 * Keeps a queue of media downloads in a Room table, passes them to the platform DownloadManager a
 * few at a time, and reports every change to listeners on the main thread. Each add, remove, pause
 * or resume first writes the row and then calls scheduleQueue, which runs processQueue on one
 * submit thread, so queue passes never overlap. That pass starts Pending rows until
 * maxParallelDownloads rows are Downloading, and it starts or stops a one-second polling thread
 * that copies byte counts and failures into the rows. Completion broadcasts reach
 * handleDownloadComplete, and the finished temp file is moved on the worker thread. create must
 * run before shared is read.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.util.Log
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.peldavo.nplayer.sdk.extensions.downloadPath
import com.peldavo.nplayer.sdk.extensions.uri
import com.peldavo.nplayer.sdk.extensions.urlWithConfigurations
import java.io.File
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.Executors

class DownloadManager private constructor(private val context: Context) {

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * needs; all calls arrive on the main looper through mainHandler.
     */
    interface Listener {
        fun onItemAdded(item: DownloadItem) {}
        fun onItemRemoved(item: DownloadItem) {}
        fun onStatusChanged(item: DownloadItem) {}
        fun onProgressUpdated(item: DownloadItem) {}
    }

    companion object {
        /**
         * Volatile lets the unlocked fast-path read in create see an instance that another thread
         * published inside the synchronized block.
         */
        @Volatile
        private var sharedInstance: DownloadManager? = null

        /**
         * checkNotNull throws IllegalStateException until create has run once.
         */
        @JvmStatic
        val shared: DownloadManager get() = checkNotNull(sharedInstance)

        /**
         * Double-checked locking: the outer check skips the lock once an instance exists, and the
         * inner check stops two racing callers from both constructing one. Only the first caller's
         * context is kept. The initial scheduleQueue picks up Pending rows that are already in the
         * database.
         */
        internal fun create(context: Context): DownloadManager {
            if (sharedInstance != null) {
                return sharedInstance!!
            }

            return synchronized(this) {
                if (sharedInstance == null) {
                    sharedInstance = DownloadManager(context)
                    sharedInstance!!.scheduleQueue()
                }
                sharedInstance!!
            }
        }

        /**
         * Each iteration reads the Downloading count from the database again, because
         * startDownload moves a row to Downloading or Failed before the next check. Example: with
         * a limit of 3, one row Downloading and four Pending, the loop starts two rows, sees 3 >=
         * 3 and stops. A row that fails to start leaves Pending, so the loop never retries it
         * forever.
         */
        private fun processQueue(downloadManager: DownloadManager) {
            while (true) {
                val downloadingCount = downloadManager.database.downloadItemEntityDao().getAllByStatus(DownloadItem.Status.Downloading.value).count()
                if (downloadingCount > 0) {
                    // progressTimer is created only here and in startProgressTimer, both on the
                    // submit thread, so one poller at most runs while anything is Downloading.
                    if (downloadManager.progressTimer == null) {
                        downloadManager.startProgressTimer()
                    }
                } else {
                    downloadManager.progressTimer?.interrupt()
                    downloadManager.progressTimer = null
                }

                if (downloadingCount >= downloadManager.maxParallelDownloads) {
                    break
                }
                // The pass ends when no Pending row remains.
                val nextItem = downloadManager.database.downloadItemEntityDao().getAllByStatus(DownloadItem.Status.Pending.value).firstOrNull() ?: break
                downloadManager.startDownload(nextItem)
            }
        }

        /**
         * Runs on workerExecutor. The row is saved as Completed with downloadedSize equal to
         * fileSize before the file is moved. If the move throws, the row is marked Failed and its
         * system task is removed.
         */
        private fun completeDownload(downloadManager: DownloadManager, item: DownloadItemEntity, localUri: String, taskId: Long) {
            val downloadedFile = localUri.toUri()
            item.status = DownloadItem.Status.Completed.value
            // The last poll may have missed a small download or seen an unknown total (-1), so
            // the size is read from the downloaded file.
            item.fileSize = runCatching { downloadedFile.toFile().length() }.getOrNull() ?: item.fileSize
            item.downloadedSize = item.fileSize
            downloadManager.database.downloadItemEntityDao().update(item)

            // Move the downloaded file to its destination
            try {
                val source = downloadedFile.toFile()
                val dest = item.toUri.toUri().toFile()
                
                // Source and destination are equal when the system wrote straight to the final
                // path, and then nothing is moved.
                if (source != dest) {
                    dest.parentFile?.let { parent ->
                        if (!parent.exists()) {
                            parent.mkdirs()
                        }
                    }
                    
                    // An existing file at the destination is deleted first so the new download
                    // replaces it.
                    if (dest.exists()) {
                        dest.delete()
                    }

                    // renameTo returns false when it cannot move the file, for example across file
                    // systems, and the code then falls back to a byte copy.
                    val moved = source.renameTo(dest)
                    if (!moved) {
                        source.copyTo(dest, overwrite = true)
                    }
                }
                
                item.authKey?.let {
                    val fromUri = item.fromUri.toUri()
                    val localUri = item.toUri.toUri()
                    DrmAgent.shared.commitOfflineUri(it, localUri.buildUpon().encodedQuery(fromUri.encodedQuery).build())
                }
                
            } catch (e: Exception) {
                Log.e("DownloadManager", "Failed to move file", e)
                downloadManager.markFailed(item, android.app.DownloadManager.ERROR_UNKNOWN)
                downloadManager.downloadManager.remove(taskId)
                downloadManager.scheduleQueue()
                return
            }

            downloadManager.postStatusChanged(item.toDomain())
            notifyDrmStatus(item, NotifyDownloadStatus.Completed)

            // The system task is removed last, after the file has left its temp path; the row
            // keeps its taskId.
            downloadManager.downloadManager.remove(taskId)
            downloadManager.scheduleQueue()
        }

        /**
         * Rows without an authKey send no DRM notification; the callback result is ignored through
         * discardResult.
         */
        private fun notifyDrmStatus(item: DownloadItemEntity, status: NotifyDownloadStatus) {
            val authKey = item.authKey ?: return
            val fromUri = item.fromUri.toUri()
            DrmAgent.shared.notifyDownloadStatus(authKey, fromUri, status) { discardResult(it) }
        }

        private fun dispatchItemAdded(downloadManager: DownloadManager, item: DownloadItem) {
            for (listener in downloadManager.listeners) {
                listener.onItemAdded(item)
            }
        }

        private fun dispatchItemRemoved(downloadManager: DownloadManager, item: DownloadItem) {
            for (listener in downloadManager.listeners) {
                listener.onItemRemoved(item)
            }
        }

        private fun dispatchStatusChanged(downloadManager: DownloadManager, item: DownloadItem) {
            for (listener in downloadManager.listeners) {
                listener.onStatusChanged(item)
            }
        }

        private fun dispatchProgressUpdated(downloadManager: DownloadManager, item: DownloadItem) {
            for (listener in downloadManager.listeners) {
                listener.onProgressUpdated(item)
            }
        }

        /**
         * Accepts and drops a callback result so the notifyDrmStatus lambda has a body.
         */
        private fun discardResult(@Suppress("UNUSED_PARAMETER") result: Any?) { }
    }

    /**
     * Root folder for both hidden temp files and destinations built from a MediaItem; add and
     * startDownload read it at call time, so reassigning it affects only later items.
     */
    var downloadsUri: Uri
    /**
     * Read on every queue pass, so a new value takes effect at the next scheduleQueue.
     */
    var maxParallelDownloads = 3

    /**
     * One thread runs completeDownload, so file moves happen one at a time and off the broadcast
     * thread.
     */
    private val workerExecutor = Executors.newFixedThreadPool(1)
    /**
     * Single thread that keeps processQueue passes in strict order.
     */
    private val submitExecutor = Executors.newSingleThreadExecutor()

    /**
     * Main-thread queries are allowed because public methods such as getItems, add and remove hit
     * the DAO synchronously on the caller's thread.
     */
    private val database: DownloadDatabase = Room.databaseBuilder(context, DownloadDatabase::class.java, "download.db")
        .allowMainThreadQueries()
        .addMigrations(object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Rows from version 1 get NULL here, and startDownload treats NULL as allowed over
                // metered networks.
                db.execSQL("ALTER TABLE DownloadItemEntity ADD COLUMN allows_cellular_access INTEGER")
            }
        })
        .build()
    private val listeners = ArrayList<Listener>()
    private var progressTimer: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The platform service has the same simple name as this class, so it is always fully
     * qualified.
     */
    private val downloadManager: android.app.DownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager

    /**
     * Prefers an emulated external files directory, then any external one, then internal filesDir;
     * for example, with both an emulated primary and a removable card, the emulated one is chosen.
     */
    init {
        val externalFilesDirs = context.getExternalFilesDirs(null).filterNotNull()
        downloadsUri = (externalFilesDirs
            .firstOrNull { Environment.isExternalStorageEmulated(it) } // Prefer internal storage
            ?: externalFilesDirs.firstOrNull()
            ?: context.filesDir)
            .toUri()
    }

    /**
     * These post methods move every listener callback onto the main thread, whichever thread
     * (caller, submit, poller or worker) raised it.
     */
    private fun postItemAdded(item: DownloadItem) {
        mainHandler.post {
            dispatchItemAdded(this, item)
        }
    }

    private fun postItemRemoved(item: DownloadItem) {
        mainHandler.post {
            dispatchItemRemoved(this, item)
        }
    }

    private fun postStatusChanged(item: DownloadItem) {
        mainHandler.post {
            dispatchStatusChanged(this, item)
        }
    }

    private fun postProgressUpdated(item: DownloadItem) {
        mainHandler.post {
            dispatchProgressUpdated(this, item)
        }
    }

    /**
     * Synchronous database read on the caller's thread; each entity is mapped to a DownloadItem.
     */
    fun getItems(): List<DownloadItem> {
        return database.downloadItemEntityDao().getAll().map { it.toDomain() }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * The path under downloadsUri comes from the metadata download path, then the media URI path,
     * then "/". Example: "/movies/a.mp4" becomes <downloadsUri>/movies/a.mp4, while "../x" makes
     * resolveInside throw IllegalArgumentException. requireNotNull throws when there is no URL.
     */
    fun add(mediaItem: MediaItem, allowsCellularAccess: Boolean = true): UUID {
        val internalUri = requireNotNull(mediaItem.urlWithConfigurations())
        val filePath = mediaItem.mediaMetadata.downloadPath
            ?: requireNotNull(mediaItem.uri).path
            ?: "/"
        val downloadsFolder = downloadsUri.toFile()
        val file = resolveInside(downloadsFolder, filePath)
        val toUri = file.toUri()

        val item = DownloadItemEntity(
            fromUri = internalUri.toString(),
            toUri = toUri.toString(),
            displayPath = filePath,
            status = DownloadItem.Status.Pending.value,
            allowsCellularAccess = allowsCellularAccess,
        )

        // The row is inserted before the queue pass is scheduled, so that pass finds it as
        // Pending.
        database.downloadItemEntityDao().insert(item)
        postItemAdded(item.toDomain())

        scheduleQueue()

        return item.id
    }

    /**
     * The destination is used as given, without the resolveInside check; the display path falls
     * back to "untitled".
     */
    fun add(fromUri: Uri, toUri: Uri, allowsCellularAccess: Boolean= true): UUID {
        val item = DownloadItemEntity(
            fromUri = fromUri.toString(),
            toUri = toUri.toString(),
            displayPath = toUri.lastPathSegment ?: "untitled",
            status = DownloadItem.Status.Pending.value,
            allowsCellularAccess = allowsCellularAccess,
        )

        database.downloadItemEntityDao().insert(item)
        postItemAdded(item.toDomain())

        scheduleQueue()

        return item.id
    }

    /**
     * An unknown id is ignored. The queue is scheduled so the freed slot can be refilled.
     */
    fun remove(id: UUID) {
        val item = database.downloadItemEntityDao().findById(id) ?: return
        deleteEntities(item)
        scheduleQueue()
    }

    /**
     * No queue pass is needed, because Completed rows never count toward the parallel limit.
     */
    fun removeCompleted() {
        val items = database.downloadItemEntityDao().getAllByStatus(DownloadItem.Status.Completed.value).toTypedArray()
        deleteEntities(* items)
    }

    fun removeAll() {
        val items = database.downloadItemEntityDao().getAll().toTypedArray()
        deleteEntities(* items)
        reset(downloadManager)
    }

    fun pause(id: UUID) {
        val item = database.downloadItemEntityDao().findById(id) ?: return
        pauseEntities(item)
    }

    fun pauseAll() {
        val items = database.downloadItemEntityDao().getAll().toTypedArray()
        pauseEntities(* items)
    }

    fun resume(id: UUID) {
        val item = database.downloadItemEntityDao().findById(id) ?: return
        resumeEntities(item)
    }

    fun resumeAll() {
        val items = database.downloadItemEntityDao().getAll().toTypedArray()
        resumeEntities(* items)
    }

    fun getItemsByStatus(status: DownloadItem.Status): List<DownloadItem> {
        return database
            .downloadItemEntityDao()
            .getAllByStatus(status.value)
            .map { it.toDomain() }
    }

    /**
     * An empty array does nothing. Only rows that have a taskId produce system removals, and
     * listeners hear of each removal after the rows are deleted.
     */
    private fun deleteEntities(vararg items: DownloadItemEntity) {
        if (items.isNotEmpty()) {
            database.downloadItemEntityDao().deleteMany(* items)
            items
                .mapNotNull { it.taskId }
                .toLongArray()
                .also {
                    if (it.isNotEmpty()) {
                        downloadManager.remove(* it)
                    }
                }
            for (item in items) {
                postItemRemoved(item.toDomain())
            }
        }
    }

    /**
     * Only Downloading and Pending rows change; moving Pending rows to Paused also keeps
     * processQueue from starting them. Rows keep their taskId so that a later startDownload can
     * resume the same system task.
     */
    private fun pauseEntities(vararg items: DownloadItemEntity) {
        for (item in items) {
            if (item.status == DownloadItem.Status.Downloading.value || item.status == DownloadItem.Status.Pending.value) {
                item.taskId?.let { pauseDownload(context, it) }
                item.status = DownloadItem.Status.Paused.value
                database.downloadItemEntityDao().update(item)
                postStatusChanged(item.toDomain())
            }
        }
        scheduleQueue()
    }

    /**
     * Paused and Failed rows go back to Pending. A paused row still has its taskId and may resume
     * in place, while a failed row had its taskId cleared and starts a fresh request. The queue is
     * scheduled even if no row changed.
     */
    private fun resumeEntities(vararg items: DownloadItemEntity) {
        for (item in items) {
            if (item.status == DownloadItem.Status.Paused.value || item.status == DownloadItem.Status.Failed.value) {
                item.status = DownloadItem.Status.Pending.value
                database.downloadItemEntityDao().update(item)
                postStatusChanged(item.toDomain())
            }
        }
        scheduleQueue()
    }

    private fun scheduleQueue() {
        submitExecutor.submit {
            processQueue(this)
        }
    }

    // Polls progress and failures of running downloads until interrupted
    private fun startProgressTimer() {
        // The loop ends when the interrupt flag is seen or when an interrupt arrives during sleep.
        progressTimer = object : Thread() {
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
        }.apply {
            start()
        }
    }

    /**
     * Reads every running system task and copies its byte counts into the matching row; tasks with
     * no row are skipped.
     */
    private fun updateProgress() {
        val query = android.app.DownloadManager.Query().setFilterByStatus(android.app.DownloadManager.STATUS_RUNNING)
        val cursor = downloadManager.query(query) ?: return

        cursor.use {
            while (it.moveToNext()) {
                val taskId = it.getLong(it.getColumnIndex(android.app.DownloadManager.COLUMN_ID))
                val downloadedSize = it.getLong(it.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val fileSize = it.getLong(it.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val item = database.downloadItemEntityDao().findByTaskId(taskId) ?: continue
                item.downloadedSize = downloadedSize
                item.fileSize = fileSize
                database.downloadItemEntityDao().update(item)
                postProgressUpdated(item.toDomain())
            }
        }
    }

    /**
     * Only failures are detected here; successful tasks are finished through the completion
     * broadcast.
     */
    private fun updateStatus() {
        for (item in database.downloadItemEntityDao().getAllByStatus(DownloadItem.Status.Downloading.value)) {
            val taskId = item.taskId ?: return
            val query = android.app.DownloadManager.Query().setFilterById(taskId)

            downloadManager.query(query).use { cursor ->
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS))
                    val reason = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_REASON))
                    if (status == android.app.DownloadManager.STATUS_FAILED) {
                        markFailed(item, reason)
                    }
                }
            }
        }
    }

    /**
     * A row whose system task still reports STATUS_PAUSED is resumed in place; any other row gets
     * a new request.
     */
    private fun startDownload(item: DownloadItemEntity) {
        val taskId = item.taskId?.takeIf { getStatus(downloadManager, it) == android.app.DownloadManager.STATUS_PAUSED }
        if (taskId != null) {
            resumeDownload(context, taskId)
            item.status = DownloadItem.Status.Downloading.value
            database.downloadItemEntityDao().update(item)
            postStatusChanged(item.toDomain())
        } else {
            try {
                // ダウンロードを開始
                val fromUri = item.fromUri.toUri()
                // When an auth key is issued but no download URI comes back, UnauthorizedException
                // is thrown, and the catch blocks turn it into a Failed row.
                val authKey = DrmAgent.shared.issueAuthKey(AuthKeyFor.Downloading, fromUri)
                val downloadUri = if (authKey != null) {
                    DrmAgent.shared.getDownloadUri(authKey) ?: throw UnauthorizedException("Unauthorized")
                } else {
                    fromUri
                }
                val filename = fromUri.lastPathSegment ?: "untitled"

                val request = android.app.DownloadManager.Request(downloadUri)
                    .setTitle(filename)
                    .setDescription(item.displayPath)
                    .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE)

                val tempDir = downloadsUri.toFile()
                tempDir.mkdirs()

                // A leading dot plus a random UUID keeps temp files hidden and distinct; for
                // example, "a.mp4" becomes ".a.mp4.<uuid>.download" inside downloadsUri.
                val tempFileName = ".$filename.${UUID.randomUUID()}.download"
                val request1 = request
                    .setDestinationUri(resolveInside(tempDir, tempFileName).toUri())
                    .setAllowedOverMetered(item.allowsCellularAccess != false)
                // Any old task on the row is removed before the new one is enqueued, so each row
                // points at a single system task.
                item.taskId?.let { downloadManager.remove(it) }

                val downloadId = downloadManager.enqueue(request1)

                markStarted(item, downloadId, authKey)
            } catch (e: MediaPlayerException) {
                markFailed(item, e.errorCode)
            } catch (e: Exception) {
                markFailed(item, android.app.DownloadManager.ERROR_UNKNOWN)
            }
        }
    }

    /**
     * When no row matches the taskId, the early return skips this method's scheduleQueue, but
     * handleDownloadComplete schedules one anyway.
     */
    private fun processTaskResult(taskId: Long) {
        val query = android.app.DownloadManager.Query().setFilterById(taskId)

        downloadManager.query(query).use { cursor ->
            val item = database.downloadItemEntityDao().findByTaskId(taskId) ?: return

            if (cursor.moveToFirst()) {
                val statusColumn = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)
                val status = cursor.getInt(statusColumn)

                when (status) {
                    android.app.DownloadManager.STATUS_SUCCESSFUL -> {
                        val column = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI)
                        val uri = cursor.getString(column)
                        // The file move is handed to the worker thread; the row changes to
                        // Completed only when that job runs.
                        workerExecutor.execute {
                            completeDownload(this, item, uri!!, taskId)
                        }
                    }
                    android.app.DownloadManager.STATUS_FAILED -> {
                        val reasonCode = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_REASON)
                        val reason = cursor.getInt(reasonCode)
                        markFailed(item, reason)
                        downloadManager.remove(taskId)
                    }
                    else -> {
                        // Any other status is treated as canceled
                        deleteEntities(item)
                        notifyDrmStatus(item, NotifyDownloadStatus.Canceled)
                        downloadManager.remove(taskId)
                    }
                }
            } else {
                // A task the system no longer reports is handled like a canceled one.
                deleteEntities(item)
                notifyDrmStatus(item, NotifyDownloadStatus.Canceled)
                downloadManager.remove(taskId)
            }
        }

        scheduleQueue()
    }

    /**
     * Stores the new task and auth key so that later polling, pausing and completion can find the
     * row by taskId.
     */
    private fun markStarted(item: DownloadItemEntity, taskId: Long, authKey: String?) {
        item.taskId = taskId
        item.authKey = authKey
        item.status = DownloadItem.Status.Downloading.value
        database.downloadItemEntityDao().update(item)
        postStatusChanged(item.toDomain())
        notifyDrmStatus(item, NotifyDownloadStatus.Started)
    }

    /**
     * Clearing taskId means a later resume enqueues a fresh request instead of resuming the old
     * task.
     */
    private fun markFailed(item: DownloadItemEntity, reason: Int) {
        Log.i("DownloadManager", "Failed: $reason")
        item.taskId = null
        item.status = DownloadItem.Status.Failed.value
        item.failedReason = reason
        database.downloadItemEntityDao().update(item)
        postStatusChanged(item.toDomain())
        notifyDrmStatus(item, NotifyDownloadStatus.Failed)
    }

    /**
     * A missing extra gives -1, which is passed on like any other id.
     */
    internal fun handleDownloadComplete(intent: Intent) {
        val taskId = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        processTaskResult(taskId)
        scheduleQueue()
    }

    internal fun formatFileSize(size: Long): String {
        return Formatter.formatFileSize(context, size)
    }

    /**
     * Canonical paths resolve ".." and symlinks before the check. Kotlin's File.startsWith
     * compares whole path segments, so /d2/x does not count as inside /d. The non-canonical file
     * is returned.
     */
    private fun resolveInside(base: File, path: String): File {
        val file = File(base, path)
        val basePath = base.canonicalFile
        val target = file.canonicalFile
        require(target == basePath || target.startsWith(basePath)) { "Path outside downloads folder: $path" }
        return file
    }
}
