/*
 * Private helpers around Android's system DownloadManager. reset gathers every id from an
 * unfiltered query and removes them all in one call, and getStatus reads the status column of a
 * single download. The pause and resume helpers skip the DownloadManager API and instead write the
 * control column of the download's row through the content resolver. Each cursor is closed by use
 * before its result is acted on.
 */
package com.peldavo.nplayer.sdk

import android.content.ContentValues
import android.content.Context
import android.net.Uri

/**
 * resumeDownload and pauseDownload put one of these int values into this column of a download's
 * provider row.
 */
const val Downloads_COLUMN_CONTROL = "control"
const val Downloads_CONTROL_RUN = 0
const val Downloads_CONTROL_PAUSED = 1

/**
 * Delegates to the shared SDK DownloadManager instance.
 */
private fun formatFileSize(size: Long): String {
    return DownloadManager.shared.formatFileSize(size)
}

/** Removes every download known to the system download manager. */
private fun reset(manager: android.app.DownloadManager) {
    // Ids are copied into a list so the cursor is closed by use before any removal starts.
    val ids = manager.query(android.app.DownloadManager.Query()).use { cursor ->
        val list = ArrayList<Long>()
        while (cursor.moveToNext()) {
            list.add(cursor.getLong(cursor.getColumnIndex("_id")))
        }
        list
    }
    // With no rows found, remove is not called at all.
    if (ids.isNotEmpty()) {
        val array = ids.toLongArray()
        manager.remove(*array)
    }
}

// Resuming and pausing go through the control column of the downloads provider.
private fun resumeDownload(context: Context, id: Long) {
    val values = ContentValues()
    values.put(Downloads_COLUMN_CONTROL, Downloads_CONTROL_RUN)
    context.contentResolver.update(Uri.parse("content://downloads/my_downloads/$id"), values, null, null)
}

private fun pauseDownload(context: Context, id: Long) {
    val values = ContentValues()
    values.put(Downloads_COLUMN_CONTROL, Downloads_CONTROL_PAUSED)
    context.contentResolver.update(Uri.parse("content://downloads/my_downloads/$id"), values, null, null)
}

/** Returns the download's status column, or null when the download is unknown. */
private fun getStatus(manager: android.app.DownloadManager, id: Long): Int? {
    manager.query(android.app.DownloadManager.Query().setFilterById(id)).use { cursor ->
        if (cursor.moveToFirst()) {
            // use is inline, so this return leaves getStatus directly, and the cursor is still
            // closed.
            return cursor.getInt(cursor.getColumnIndex("status"))
        }
        // With no matching row, the lambda ends here and control falls through to return null.
        Unit
    }
    return null
}
