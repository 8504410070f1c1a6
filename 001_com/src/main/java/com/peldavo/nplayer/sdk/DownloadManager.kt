/*
 * Queues downloads in a Room database and hands them to the Android system download manager, then
 * moves each finished file to its target path. An item moves from Pending to Downloading and then
 * to Completed or Failed, and pause or resume can switch it between Paused and Pending. A
 * single-thread scheduler runs processQueue to start pending items up to maxParallelDownloads.
 * While downloads run, a polling thread copies progress and failures from the system manager.
 * handleDownloadComplete, fed a completion intent, finishes or removes the item, doing the file
 * move on a separate thread. create must run before shared is read, and listener callbacks are
 * posted to the main looper.
 */
package com.peldavo.nplayer.sdk

import android.app.DownloadManager.Query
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
import androidx.media3.common.PlaybackException
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.peldavo.nplayer.sdk.extensions.getDownloadPath
import com.peldavo.nplayer.sdk.extensions.getUri
import com.peldavo.nplayer.sdk.extensions.urlWithConfigurations
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The constructor is private, so the only instance is the one built by create.
 */
class DownloadManager private constructor(private val context:Context) {
    /**
     * Performs the actual transfers; each item stores its system task id so rows and tasks can be
     * matched in both directions.
     */
    private val systemDownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager

    /**
     * Every method has an empty default, so a listener overrides only the events it needs; all of
     * them are invoked on the main thread.
     */
    interface Listener {
        fun onItemAdded(item: DownloadItem) { }
        fun onItemRemoved(item: DownloadItem) { }
        fun onStatusChanged(item: DownloadItem) { }
        fun onProgressUpdated(item: DownloadItem) { }
    }

    companion object {
        /**
         * Volatile so the unsynchronized first read in create sees an instance published by
         * another thread.
         */
        @Volatile
        private var sharedInstance: DownloadManager? = null
        @JvmStatic
        val shared: DownloadManager
            get() = checkNotNull(sharedInstance)
        /**
         * Double-checked locking: only the first call builds the instance and schedules a queue
         * pass, which picks up rows left Pending or Downloading from earlier runs; later calls
         * return the existing instance and ignore their context.
         */
        internal fun create(context: Context): DownloadManager {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: DownloadManager(context).also {
                    sharedInstance = it
                    it.scheduleProcessing()
                }
            }
        }

        // Starts pending items until the parallel download limit is reached.
        private fun processQueue(manager: DownloadManager) {
            // Each pass starts at most one item, then recounts. Example with a limit of 3 and 1
            // item Downloading: allowed is 2, one Pending item starts; next pass allowed is 1,
            // another starts; next pass allowed is 0 and the loop ends. It also ends when no
            // Pending row remains.
            do {
                var allowedParallelDownloads = manager.maxParallelDownloads
                val items = manager.database.downloadItemEntityDao().getAllByStatus(DownloadItem.Status.Downloading.value)
                if (items.size > 0) {
                    // The polling thread exists only while some row is Downloading; it is created
                    // and interrupted only here, on the scheduler thread.
                    if (manager.progressTimer == null) {
                        manager.startProgressTimer()
                    }
                    allowedParallelDownloads -= items.size
                } else {
                    manager.progressTimer?.interrupt()
                    manager.progressTimer = null
                }
                if (allowedParallelDownloads <= 0) break

                val nextItem = manager.database.downloadItemEntityDao().getAllByStatus(DownloadItem.Status.Pending.value).firstOrNull() ?: break
                // A pending item whose system task is still paused is handed to resumeDownload
                // instead of getting a new request, so bytes already fetched are kept.
                val pausedTaskId = nextItem.taskId?.takeIf { taskId -> getStatus(manager.systemDownloadManager, taskId) == android.app.DownloadManager.STATUS_PAUSED }
                if (pausedTaskId != null) {
                    resumeDownload(manager.context, pausedTaskId)
                    nextItem.status = DownloadItem.Status.Downloading.value
                    manager.database.downloadItemEntityDao().update(nextItem)
                    manager.notifyStatusChanged(nextItem.toDomain())
                    // Restarting the loop recounts Downloading rows, which now include this item.
                    continue
                }

                try {
                    val sourceUri = Uri.parse(nextItem.fromUri)
                    // A non-null auth key means the request URI must come from DrmAgent; a missing
                    // one throws, and the catch blocks below turn that into a Failed item.
                    val authKey = DrmAgent.shared.issueAuthKey(AuthKeyFor.Downloading, sourceUri)
                    val uri = if (authKey != null) {
                        DrmAgent.shared.getDownloadUri(authKey) ?: throw UnauthorizedException("Unauthorized")
                    } else {
                        sourceUri
                    }

                    // Falls back to "untitled" when the source URI has no path segment.
                    val title = sourceUri.lastPathSegment ?: "untitled"
                    val request = android.app.DownloadManager.Request(uri)
                        .setTitle(title)
                        .setDescription(nextItem.displayPath)
                        .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE)
                        .let {
                            val downloadPath = manager.downloadsUri.toFile()
                            downloadPath.mkdirs()
                            // Hidden temporary name, e.g. title v.mp4 becomes
                            // .v.mp4.<uuid>.download; the random UUID keeps two downloads with the
                            // same title apart. resolveInside throws if the name would leave the
                            // folder, which ends up as failure 1000.
                            val filename = ".".plus(title).plus(".").plus(UUID.randomUUID()).plus(".download")
                            it.setDestinationUri(Uri.fromFile(resolveInside(downloadPath, filename)))
                        }.setAllowedOverMetered(nextItem.allowsCellularAccess ?: true)

                    // Any earlier system task of this item is removed before a new one is
                    // enqueued, so one item never drives two tasks.
                    nextItem.taskId?.let { manager.systemDownloadManager.remove(it) }
                    val taskId = manager.systemDownloadManager.enqueue(request)
                    // Marking the row Downloading is what makes the next pass count it against the
                    // limit.
                    manager.onDownloadStarted(nextItem, taskId, authKey)

                } catch (error: MediaPlayerException) {
                    // Both branches leave the item Failed, so the next pass no longer sees it as
                    // Pending and the loop cannot retry it forever.
                    manager.markFailed(nextItem, (error as PlaybackException).errorCode)
                } catch (error: Exception) {
                    manager.markFailed(nextItem, 1000)
                }
            } while (true)
        }

        private fun completeDownload(manager: DownloadManager, item: DownloadItemEntity, localUri: String, taskId: Long) {
            val uri = localUri.toUri()
            // The item is saved as completed only after the move. A failed move marks it failed
            // and keeps the system task, so its file is not deleted.
            try {
                val tempFile = uri.toFile()
                val toFile = item.toUri.toUri().toFile()

                // Rename is tried first; if it fails (for example across file systems) the file is
                // copied, and the temporary file then stays until the system task is removed
                // below.
                if (tempFile != toFile) {
                    toFile.parentFile?.takeIf { parent -> !parent.exists() }?.mkdirs()
                    // A file already at the target is deleted first, so a repeated download
                    // replaces it.
                    if (toFile.exists()) toFile.delete()
                    if (!tempFile.renameTo(toFile)) {
                        tempFile.copyTo(toFile, overwrite = true)
                    }
                }
                // The last poll may have missed a small download or seen an unknown total (-1), so
                // the size is read from the moved file.
                item.fileSize = toFile.length()

                // For protected items the committed offline URI is the target file URI with the
                // source URI's encoded query, e.g. a source query a=1 gives the target path plus
                // ?a=1.
                item.authKey?.let { authKey ->
                    val originalUri = item.fromUri.toUri()
                    val targetUri = item.toUri.toUri()
                    DrmAgent.shared.commitOfflineUri(authKey, targetUri.buildUpon().encodedQuery(originalUri.encodedQuery).build())
                }

            } catch (e: Exception) {
                // File move/rename failed
                android.util.Log.e("DownloadManager","Failed to move file", e)
                manager.markFailed(item, 1000)
                manager.scheduleProcessing()
                return
            }

            item.status = DownloadItem.Status.Completed.value
            item.downloadedSize = item.fileSize
            manager.database.downloadItemEntityDao().update(item)
            manager.notifyStatusChanged(item.toDomain())
            notifyDrmStatus(item, NotifyDownloadStatus.Completed)
            manager.systemDownloadManager.remove(taskId)
            // The item has left Downloading only now, so a queue pass runs to refill its slot.
            manager.scheduleProcessing()
        }

        // Joins a relative path to a base folder, requiring the result to stay within that folder.
        private fun resolveInside(base: File, path: String): File {
            // Example: base /d with path a/v.mp4 gives /d/a/v.mp4 and passes; ../x resolves to /x
            // and fails with IllegalArgumentException. Appending the separator stops /d2 from
            // passing as inside /d.
            val file = File(base, path)
            val basePath = base.canonicalFile.path
            val targetPath = file.canonicalFile.path
            require(targetPath == basePath || targetPath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)) { "Invalid download path" }
            return file
        }

        private fun notifyDrmStatus(item: DownloadItemEntity, status: NotifyDownloadStatus) {
            // Items without an auth key send no DRM notification; the result callback is ignored.
            val authKey = item.authKey ?: return
            DrmAgent.shared.notifyDownloadStatus(authKey, item.fromUri.toUri(), status) { result ->  }
        }

        private fun dispatchItemAdded(manager: DownloadManager, item: DownloadItem) {
            // Each dispatch runs on the main thread through a notify method and calls listeners in
            // the order they were added.
            manager.listeners.forEach { it.onItemAdded(item) }
        }

        private fun dispatchItemRemoved(manager: DownloadManager, item: DownloadItem) {
            manager.listeners.forEach { it.onItemRemoved(item) }
        }

        private fun dispatchStatusChanged(manager: DownloadManager, item: DownloadItem) {
            manager.listeners.forEach { it.onStatusChanged(item) }
        }

        private fun dispatchProgressUpdated(manager: DownloadManager, item: DownloadItem) {
            manager.listeners.forEach { it.onProgressUpdated(item) }
        }
    }

    private val listeners = ArrayList<Listener>()
    /**
     * Main-thread queries are allowed because the public methods query on the caller's thread.
     * Migration 1→2 adds a nullable column, so old rows read null there.
     */
    private val database = Room.databaseBuilder(context, DownloadDatabase::class.java, "download.db")
        .allowMainThreadQueries()
        .addMigrations(object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE DownloadItemEntity ADD COLUMN allows_cellular_access INTEGER")
            }
        })
        .build()

    /**
     * One worker thread, so file moves from several completions run one at a time, off the thread
     * that delivered the completion.
     */
    private val fileExecutor = Executors.newFixedThreadPool(1)
    /**
     * A single thread keeps queue passes from overlapping, so two passes never count the same
     * Downloading rows and start too many tasks.
     */
    private val schedulerExecutor = Executors.newSingleThreadExecutor()
    private var progressTimer: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Prefers the first emulated external files folder and otherwise takes the first one; it holds
     * temporary files and the targets of add(MediaItem).
     */
    var downloadsUri = context.getExternalFilesDirs(null).let { files ->
        files.firstOrNull { Environment.isExternalStorageEmulated(it) } ?: files.first() }.toUri()

    /**
     * Read at the start of every pass; a value of 0 or less starts nothing new.
     */
    var maxParallelDownloads = 3

    @Suppress("unused")
    val items: List<DownloadItem>
        get() = database.downloadItemEntityDao().getAll().map { it.toDomain() }


    private fun scheduleProcessing() {
        // Called after each change that can free or fill a slot; the passes run later, in
        // submission order.
        schedulerExecutor.submit { processQueue(this) }
    }

    // Polls the system download manager while downloads are running.
    private fun startProgressTimer() {
        // Every second it copies progress, then checks for failures. An interrupt during sleep
        // throws and ends the thread; one during the updates sets the flag the loop checks.
        progressTimer = object : Thread() {
            override fun run() {
                try {
                    while (!isInterrupted) {
                        updateProgress()
                        updateStatus()
                        sleep(1000)
                    }
                } catch (e: InterruptedException) {
                    // Stopped once no download is running
                }
            }
        }.also { it.start() }
    }

    private fun updateProgress() {
        // Only running tasks are polled; tasks with no matching row are skipped. The total size
        // can be -1 while unknown.
        val query = Query().setFilterByStatus(android.app.DownloadManager.STATUS_RUNNING)
        systemDownloadManager.query(query).use { cursor ->
            while (cursor.moveToNext()) {
                val taskId = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID))
                val downloadedSize = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val fileSize = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val item = database.downloadItemEntityDao().findByTaskId(taskId) ?: continue
                item.downloadedSize = downloadedSize
                item.fileSize = fileSize
                database.downloadItemEntityDao().update(item)
                notifyProgressUpdated(item.toDomain())
            }
        }
    }

    private fun updateStatus() {
        // Only failures are taken from this poll; successful tasks are finished by
        // handleDownloadComplete.
        for (item in database.downloadItemEntityDao().getAllByStatus(DownloadItem.Status.Downloading.value)) {
            val taskId = item.taskId ?: return
            val query = Query().setFilterById(taskId)
            systemDownloadManager.query(query).use { cursor ->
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

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun notifyItemAdded(item: DownloadItem) {
        mainHandler.post { dispatchItemAdded(this, item) }

    }

    private fun notifyItemRemoved(item: DownloadItem) {
       mainHandler.post { dispatchItemRemoved(this, item) }
    }

    private fun notifyStatusChanged(item: DownloadItem) {
        mainHandler.post { dispatchStatusChanged(this, item) }
    }

    private fun notifyProgressUpdated(item: DownloadItem) {
        mainHandler.post { dispatchProgressUpdated(this, item) }
    }

    internal fun handleDownloadComplete(intent: Intent) {
        // A missing extra gives -1, which is looked up like any other task id.
        val taskId = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        handleTaskCompletion(taskId)
        scheduleProcessing()
    }

    @Suppress("unused")
    fun add(mediaItem: MediaItem, allowsCellularAccess: Boolean = true): UUID {
        // Throws IllegalArgumentException if no URL can be built.
        val uri = requireNotNull(mediaItem.urlWithConfigurations())
        // The target path comes from the metadata, else the media URI's path, else "/", and is
        // kept inside downloadsUri by resolveInside. Returns the id used by pause, resume and
        // remove.
        val path = mediaItem.mediaMetadata.getDownloadPath()
            ?: requireNotNull(mediaItem.getUri()).path ?: "/"
        val item = DownloadItemEntity(fromUri = uri.toString(), toUri = Uri.fromFile(resolveInside(downloadsUri.toFile(), path)).toString(), displayPath = path, status = DownloadItem.Status.Pending.value, allowsCellularAccess = allowsCellularAccess)
        database.downloadItemEntityDao().insert(item)
        notifyItemAdded(item.toDomain())
        scheduleProcessing()
        return item.id
    }

    @Suppress("unused")
    fun add(fromUri: Uri, toUri: Uri, allowsCellularAccess: Boolean = true): UUID {
        // Unlike the other overload, the target URI is used as given, and its last segment becomes
        // the display path.
        val item = DownloadItemEntity(fromUri = fromUri.toString(), toUri = toUri.toString(), displayPath = toUri.lastPathSegment ?: "untitled", status = DownloadItem.Status.Pending.value, allowsCellularAccess = allowsCellularAccess)
        database.downloadItemEntityDao().insert(item)
        notifyItemAdded(item.toDomain())
        scheduleProcessing()
        return item.id
    }

    @Suppress("unused")
    fun remove(id: UUID) {
        // Unknown ids are ignored; the pass scheduled afterwards refills the slot if the item was
        // downloading.
        val item = database.downloadItemEntityDao().findById(id) ?: return
        removeEntities(item)
        scheduleProcessing()
    }

    @Suppress("unused")
    fun removeCompleted() {
        // No pass is scheduled, since completed items hold no download slot.
        val items = database.downloadItemEntityDao().getAllByStatus(DownloadItem.Status.Completed.value)
        removeEntities(*items.toTypedArray())
    }

    @Suppress("unused")
    fun removeAll() {
        val items = database.downloadItemEntityDao().getAll()
        removeEntities(*items.toTypedArray())
        reset(systemDownloadManager)
    }

    @Suppress("unused")
    fun pause(id: UUID) {
        // Only Downloading or Pending items change, see pauseEntities.
        val item = database.downloadItemEntityDao().findById(id) ?: return
        pauseEntities(item)
    }

    @Suppress("unused")
    fun pauseAll() {
        val items = database.downloadItemEntityDao().getAll()
        pauseEntities(*items.toTypedArray())
    }

    @Suppress("unused")
    fun resume(id: UUID) {
        // Only Paused or Failed items change, see resumeEntities.
        val item = database.downloadItemEntityDao().findById(id) ?: return
        resumeEntities(item)
    }

    @Suppress("unused")
    fun resumeAll() {
        val items = database.downloadItemEntityDao().getAll()
        resumeEntities(*items.toTypedArray())
    }

    fun getItemsByStatus(status: DownloadItem.Status): List<DownloadItem> {
        return database.downloadItemEntityDao().getAllByStatus(status.value).map { it.toDomain() }
    }

    private fun handleTaskCompletion(taskId: Long) {
        val query = Query().setFilterById(taskId)
        systemDownloadManager.query(query).use {
            // This return leaves the whole method and closes the cursor, so the pass below is
            // skipped; handleDownloadComplete still schedules one.
            val item = database.downloadItemEntityDao().findByTaskId(taskId) ?: return

            // A successful task is finished by completeDownload; a failed one is marked with the
            // system reason; any other status, or a task the system no longer knows, deletes the
            // item and reports it to DRM as canceled.
            if (it.moveToFirst()) {
                when (it.getInt(it.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS))) {
                    android.app.DownloadManager.STATUS_SUCCESSFUL -> {
                        // Read here, since the cursor is closed before the file thread runs; the
                        // row stays Downloading until completeDownload saves it.
                        val localUri = it.getString(it.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI))
                        fileExecutor.execute {
                            completeDownload(this, item, localUri, taskId)
                        }
                    }
                    android.app.DownloadManager.STATUS_FAILED -> {
                        val reason = it.getInt(it.getColumnIndex(android.app.DownloadManager.COLUMN_REASON))
                        markFailed(item, reason)
                        systemDownloadManager.remove(taskId)
                    }
                    else -> {
                        removeEntities(item)
                        notifyDrmStatus(item, NotifyDownloadStatus.Canceled)
                        systemDownloadManager.remove(taskId)
                    }
                }
            } else {
                removeEntities(item)
                notifyDrmStatus(item, NotifyDownloadStatus.Canceled)
                systemDownloadManager.remove(taskId)
            }
        }
        scheduleProcessing()
    }

    internal fun formatFileSize(fileSize: Long): String {
        return Formatter.formatFileSize(context, fileSize)
    }

    private fun pauseEntities(vararg items: DownloadItemEntity) {
        for (item in items) {
            // A pending item without a task simply turns Paused, so the queue skips it; the pass
            // scheduled afterwards fills the freed slot.
            if (item.status == DownloadItem.Status.Downloading.value || item.status == DownloadItem.Status.Pending.value) {
                item.taskId?.let { pauseDownload(context, it) }
                item.status = DownloadItem.Status.Paused.value
                database.downloadItemEntityDao().update(item)
                notifyStatusChanged(item.toDomain())
            }
        }
        scheduleProcessing()
    }

    private fun resumeEntities(vararg items: DownloadItemEntity) {
        for (item in items) {
            // Items go back to Pending and are restarted by the queue: a paused system task is
            // resumed there, while failed items have no task id and get a new request.
            if (item.status == DownloadItem.Status.Paused.value || item.status == DownloadItem.Status.Failed.value) {
                item.status = DownloadItem.Status.Pending.value
                database.downloadItemEntityDao().update(item)
                notifyStatusChanged(item.toDomain())
            }
        }
        scheduleProcessing()
    }

    private fun removeEntities(vararg items: DownloadItemEntity) {
        if (items.isNotEmpty()) {
            // Rows are deleted before their system tasks are removed in one call; items without a
            // task id are skipped, and an empty argument does nothing.
            database.downloadItemEntityDao().deleteMany(*items)
            val systemIds = items.mapNotNull { it.taskId }.toLongArray()
            if (systemIds.isNotEmpty()) {
                systemDownloadManager.remove(*systemIds)
            }
            items.forEach { notifyItemRemoved(it.toDomain()) }
        }
    }

    private fun markFailed(item: DownloadItemEntity, reason: Int) {
        Log.i("DownloadManager","Failed: $reason")
        // Clearing the task id means a retry enqueues a fresh request and later polls no longer
        // match this row to the old task.
        item.taskId = null
        item.status = DownloadItem.Status.Failed.value
        item.failedReason = reason
        database.downloadItemEntityDao().update(item)
        notifyStatusChanged(item.toDomain())
        notifyDrmStatus(item, NotifyDownloadStatus.Failed)
    }

    private fun onDownloadStarted(item: DownloadItemEntity, taskId: Long, authKey: String?) {
        // Saves the task id and auth key that completion, polling and DRM notifications look up
        // later.
        item.taskId = taskId
        item.authKey = authKey
        item.status = DownloadItem.Status.Downloading.value
        database.downloadItemEntityDao().update(item)
        notifyStatusChanged(item.toDomain())
        notifyDrmStatus(item, NotifyDownloadStatus.Started)
    }
}
