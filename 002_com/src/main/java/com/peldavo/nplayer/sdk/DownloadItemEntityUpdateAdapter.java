/*
 * Writes every field of a DownloadItemEntity over the row that has the same pk, converting the id
 * to bytes, booleans to 1 or 0, and null values to SQL NULL.
 */
package com.peldavo.nplayer.sdk;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.UUIDUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class DownloadItemEntityUpdateAdapter extends EntityDeletionOrUpdateAdapter<DownloadItemEntity> {
    public final String createQuery() {
        // pk appears both in SET and in WHERE, so the row keeps its key; OR ABORT rolls the
        // statement back if the new id collides with another row's unique id.
        return "UPDATE OR ABORT `DownloadItemEntity` SET `pk` = ?,`id` = ?,`from_url` = ?,`to_url` = ?,`display_path` = ?,`status` = ?,`task_id` = ?,`auth_key` = ?,`file_size` = ?,`downloaded_size` = ?,`failedReason` = ?,`allows_cellular_access` = ? WHERE `pk` = ?";
    }

    public DownloadItemEntityUpdateAdapter(RoomDatabase database) {
        super(database);
    }

    public final void bind(SupportSQLiteStatement statement, DownloadItemEntity value) {
        Boolean bool;
        statement.bindLong(1, value.getPk());
        // The id is compared by its bytes, so changing it to an id already held by a different row
        // aborts the update.
        statement.bindBlob(2, UUIDUtil.convertUUIDToByte(value.getId()));
        String fromUri = value.getFromUri();
        if (fromUri == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, fromUri);
        }
        String toUri = value.getToUri();
        if (toUri == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, toUri);
        }
        String displayPath = value.getDisplayPath();
        if (displayPath == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, displayPath);
        }
        String status = value.getStatus();
        // status is declared NOT NULL, so a null status fails the update instead of clearing the
        // column.
        if (status == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, status);
        }
        Long taskId = value.getTaskId();
        if (taskId == null) {
            statement.bindNull(7);
        } else {
            statement.bindLong(7, taskId.longValue());
        }
        String authKey = value.getAuthKey();
        if (authKey == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, authKey);
        }
        Long fileSize = value.getFileSize();
        if (fileSize == null) {
            statement.bindNull(9);
        } else {
            statement.bindLong(9, fileSize.longValue());
        }
        Long downloadedSize = value.getDownloadedSize();
        if (downloadedSize == null) {
            statement.bindNull(10);
        } else {
            statement.bindLong(10, downloadedSize.longValue());
        }
        Integer failedReason = value.getFailedReason();
        if (failedReason == null) {
            statement.bindNull(11);
        } else {
            statement.bindLong(11, (long) failedReason.intValue());
        }
        Boolean allowsCellularAccess = value.getAllowsCellularAccess();
        if (allowsCellularAccess == null) {
            bool = null;
        } else {
            bool = Boolean.valueOf(allowsCellularAccess.booleanValue());
        }
        if (bool == null) {
            statement.bindNull(12);
        } else {
            // Booleans are written as 1 or 0, the same encoding the insertion adapter uses.
            statement.bindLong(12, bool.booleanValue() ? 1 : 0);
        }
        // The thirteenth placeholder is the WHERE key; if no row has this pk, nothing is updated
        // and no error is raised.
        statement.bindLong(13, value.getPk());
    }
}
