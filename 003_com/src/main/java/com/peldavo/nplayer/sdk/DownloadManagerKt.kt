/*
 * Pauses and resumes system downloads by writing a control value into the download provider row
 * for a given download id, and offers private helpers that query the system DownloadManager. Pause
 * and resume take the same path: build ContentValues holding the control column, then update the
 * single row addressed by the id. reset gathers every known download id from a query and removes
 * them in one call. getStatus reads one download's status column. Both helpers close their cursors
 * through use.
 */
@file:JvmName("DownloadManagerKt")

package com.peldavo.nplayer.sdk

import android.content.ContentValues
import android.content.Context
import android.net.Uri

internal const val Downloads_COLUMN_CONTROL = "control"
internal const val Downloads_CONTROL_RUN = 0
internal const val Downloads_CONTROL_PAUSED = 1

internal fun pauseDownload(context: Context, downloadId: Long) {
    val values = ContentValues()
    values.put(Downloads_COLUMN_CONTROL, Downloads_CONTROL_PAUSED)
    context.contentResolver.update(Uri.parse("content://downloads/my_downloads/$downloadId"), values, null, null)
}

internal fun resumeDownload(context: Context, downloadId: Long) {
    val values = ContentValues()
    values.put(Downloads_COLUMN_CONTROL, Downloads_CONTROL_RUN)
    context.contentResolver.update(Uri.parse("content://downloads/my_downloads/$downloadId"), values, null, null)
}

private fun formatFileSize(size: Long): String {
    return DownloadManager.shared.formatFileSize(size)
}

/**
 * Removes every download known to the system download manager.
 */
private fun android.app.DownloadManager.reset() {
    // A null cursor ends reset through the elvis return without removing anything; otherwise the
    // ids are collected and the cursor is closed before removal.
    val ids = query(android.app.DownloadManager.Query())?.use { cursor ->
        val ids = ArrayList<Long>()
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndex("_id")))
        }
        ids
    } ?: return
    // remove is only called when at least one id was found.
    if (ids.isNotEmpty()) {
        remove(*ids.toLongArray())
    }
}

/**
 * Returns the system download status of [downloadId], or null if the download is unknown.
 */
private fun android.app.DownloadManager.getStatus(downloadId: Long): Int? {
    // Filtering by id means moveToFirst fails only when no download has that id, which yields
    // null.
    return query(android.app.DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
        if (cursor.moveToFirst()) {
            cursor.getInt(cursor.getColumnIndex("status"))
        } else {
            null
        }
    }
}
