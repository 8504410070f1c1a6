/*
 * Binds every field of a DownloadItemEntity to a twelve-column INSERT OR ABORT, converting the
 * UUID id to bytes, booleans to 1 or 0, and null values to SQL NULL.
 */
package com.peldavo.nplayer.sdk;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.UUIDUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class DownloadItemEntityInsertionAdapter extends EntityInsertionAdapter<DownloadItemEntity> {
    public final String createQuery() {
        // nullif(?, 0) turns a pk of 0 into NULL, so SQLite assigns the next autoincrement key: pk
        // 0 inserts a fresh row, while pk 7 tries to write row 7. A repeated id or pk aborts the
        // insert through the unique index or primary key.
        return "INSERT OR ABORT INTO `DownloadItemEntity` (`pk`,`id`,`from_url`,`to_url`,`display_path`,`status`,`task_id`,`auth_key`,`file_size`,`downloaded_size`,`failedReason`,`allows_cellular_access`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
    }

    public DownloadItemEntityInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    public final void bind(SupportSQLiteStatement statement, DownloadItemEntity value) {
        Boolean bool;
        statement.bindLong(1, value.getPk());
        // The UUID is stored as a byte array in the BLOB id column, the form the unique index
        // compares.
        statement.bindBlob(2, UUIDUtil.convertUUIDToByte(value.getId()));
        String fromUri = value.getFromUri();
        // from_url, to_url, display_path and status are NOT NULL columns, so binding NULL here
        // makes the insert fail with a constraint error.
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
            // The int reason is widened to long, since SQLite integer binding takes long.
            statement.bindLong(11, (long) failedReason.intValue());
        }
        Boolean allowsCellularAccess = value.getAllowsCellularAccess();
        if (allowsCellularAccess == null) {
            // A null Boolean stays null so the column is written as NULL rather than false.
            bool = null;
        } else {
            bool = Boolean.valueOf(allowsCellularAccess.booleanValue());
        }
        if (bool == null) {
            statement.bindNull(12);
        } else {
            // true is stored as 1 and false as 0.
            statement.bindLong(12, bool.booleanValue() ? 1 : 0);
        }
    }
}
