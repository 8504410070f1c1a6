/*
 * Helpers around Android's system DownloadManager. They remove every download it knows, pause or
 * resume a download by writing its control column through the downloads content provider, and read
 * a download's status code.
 */
package com.peldavo.nplayer.sdk

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.app.DownloadManager as AndroidDownloadManager

//Public API constants

const val Downloads_COLUMN_CONTROL: String = "control"

/**
 * Written to the control column to let a download run.
 */
const val Downloads_CONTROL_RUN: Int = 0

/**
 * Written to the control column to pause a download.
 */
const val Downloads_CONTROL_PAUSED: Int = 1

/**
 * Forwards to the SDK's own DownloadManager, not the aliased Android class.
 */
internal fun formatFileSize(size: Long): String {
    return DownloadManager.shared.formatFileSize(size)
}

// Removes every download known to the system download manager.
internal fun reset(manager: AndroidDownloadManager) {
    // Collects the _id of every row, and use closes the cursor even if reading fails.
    val ids = manager.query(AndroidDownloadManager.Query()).use { cursor ->
        val list = ArrayList<Long>()
        while (cursor.moveToNext()) {
            list.add(cursor.getLong(cursor.getColumnIndex("_id")))
        }
        list
    }
    // When the query returns no rows, the remove call is skipped.
    if (ids.isEmpty()) {
        return
    }
    manager.remove(*ids.toLongArray())
}

internal fun resumeDownload(context: Context, id: Long) {
    val values = ContentValues()
    values.put(Downloads_COLUMN_CONTROL, Downloads_CONTROL_RUN)
    // Updates the provider row for this id, and the returned count of changed rows is ignored.
    context.contentResolver.update(Uri.parse("content://downloads/my_downloads/$id"), values, null, null)
}

internal fun pauseDownload(context: Context, id: Long) {
    val values = ContentValues()
    values.put(Downloads_COLUMN_CONTROL, Downloads_CONTROL_PAUSED)
    context.contentResolver.update(Uri.parse("content://downloads/my_downloads/$id"), values, null, null)
}

/**
 * Reads the status column of the first matching row, or returns null when no download has that id.
 */
internal fun getStatus(manager: AndroidDownloadManager, id: Long): Int? {
    manager.query(AndroidDownloadManager.Query().setFilterById(id)).use { cursor ->
        if (cursor.moveToFirst()) {
            return cursor.getInt(cursor.getColumnIndex("status"))
        }
    }
    return null
}
