/*
 * Deletes one DownloadItemEntity row, matched only by its pk; every other field of the entity is
 * ignored when binding.
 */
package com.peldavo.nplayer.sdk;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class DownloadItemEntityDeletionAdapter extends EntityDeletionOrUpdateAdapter<DownloadItemEntity> {
    public final String createQuery() {
        return "DELETE FROM `DownloadItemEntity` WHERE `pk` = ?";
    }

    public DownloadItemEntityDeletionAdapter(RoomDatabase database) {
        super(database);
    }

    public final void bind(SupportSQLiteStatement statement, DownloadItemEntity value) {
        // pk is the only placeholder, so an entity whose pk matches no row deletes nothing.
        statement.bindLong(1, value.getPk());
    }
}
