/*
 * Reusable Room statement that empties DownloadItemEntity; the always-true WHERE 1 means every row
 * is deleted.
 */
package com.peldavo.nplayer.sdk;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class DownloadItemEntityDeleteAllStatement extends SharedSQLiteStatement {
    public final String createQuery() {
        return "DELETE FROM DownloadItemEntity WHERE 1";
    }

    public DownloadItemEntityDeleteAllStatement(RoomDatabase database) {
        super(database);
    }
}
