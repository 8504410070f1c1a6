/*
 * Room schema delegate for the download database at version 2, managing one table,
 * DownloadItemEntity, which has an autoincrement pk and a unique index on its id. It creates that
 * table and stamps room_master_table with an identity hash, drops it on destructive migration, and
 * compares the live table against the expected columns and index. On open it hands the connection
 * to the owning DownloadDatabase_Impl and starts its invalidation tracker, then notifies
 * registered callbacks.
 */
package com.peldavo.nplayer.sdk;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class DownloadDatabaseOpenDelegate extends RoomOpenHelper.Delegate {
    public final DownloadDatabase_Impl database;

    public DownloadDatabaseOpenDelegate(DownloadDatabase_Impl impl) {
        // Schema version Room compares with the version stored in the file; a change to the table
        // definition needs a new version here and in the identity hash.
        super(2);
        this.database = impl;
    }

    public final void createAllTables(SupportSQLiteDatabase db) {
        // Column types, nullability and the pk key must match the TableInfo built in
        // onValidateSchema, or validation fails on the next open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DownloadItemEntity` (`pk` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` BLOB NOT NULL, `from_url` TEXT NOT NULL, `to_url` TEXT NOT NULL, `display_path` TEXT NOT NULL, `status` TEXT NOT NULL, `task_id` INTEGER, `auth_key` TEXT, `file_size` INTEGER, `downloaded_size` INTEGER, `failedReason` INTEGER, `allows_cellular_access` INTEGER)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_DownloadItemEntity_id` ON `DownloadItemEntity` (`id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room checks this hash on open to detect a schema that no longer matches the compiled
        // entities; row id 42 is the single fixed row it reads.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2b9aa03b298a3ea645017a7de22c8909')");
    }

    public final void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `DownloadItemEntity`");
        // Callbacks hear about the destructive migration only after the table is gone; a null list
        // means nothing is notified.
        List<RoomDatabase.Callback> list = DownloadDatabase_Impl.getCallbacks(this.database);
        if (list != null) {
            for (RoomDatabase.Callback it : list) {
                it.onDestructiveMigration(db);
            }
        }
    }

    public final void onCreate(SupportSQLiteDatabase db) {
        List<RoomDatabase.Callback> list = DownloadDatabase_Impl.getCallbacksForTracker(this.database);
        if (list != null) {
            for (RoomDatabase.Callback it : list) {
                it.onCreate(db);
            }
        }
    }

    public final void onOpen(SupportSQLiteDatabase db) {
        // The connection is set before the invalidation tracker is started and before callbacks
        // run, so each callback sees a database that is already usable and tracked.
        DownloadDatabase_Impl.setDatabase(this.database, db);
        DownloadDatabase_Impl.initInvalidationTracker(this.database, db);
        List<RoomDatabase.Callback> list = DownloadDatabase_Impl.getCallbacksSnapshot(this.database);
        if (list != null) {
            for (RoomDatabase.Callback it : list) {
                it.onOpen(db);
            }
        }
    }

    public final void onPreMigrate(SupportSQLiteDatabase db) {
        // Clears FTS sync triggers before any migration runs.
        DBUtil.dropFtsSyncTriggers(db);
    }

    public final void onPostMigrate(SupportSQLiteDatabase db) {
    }

    public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Sized for the twelve columns of the table.
        HashMap<String, TableInfo.Column> _columnsDownloadItemEntity = new HashMap<>(12);
        HashMap<String, TableInfo.Column> columns = _columnsDownloadItemEntity;
        // Arguments are name, SQL type, not-null flag, primary key position, default value and
        // origin; pk alone has key position 1, every other column has 0.
        columns.put("pk", new TableInfo.Column("pk", "INTEGER", true, 1, null, 1));
        columns.put("id", new TableInfo.Column("id", "BLOB", true, 0, null, 1));
        columns.put("from_url", new TableInfo.Column("from_url", "TEXT", true, 0, null, 1));
        columns.put("to_url", new TableInfo.Column("to_url", "TEXT", true, 0, null, 1));
        columns.put("display_path", new TableInfo.Column("display_path", "TEXT", true, 0, null, 1));
        columns.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        columns.put("task_id", new TableInfo.Column("task_id", "INTEGER", false, 0, null, 1));
        columns.put("auth_key", new TableInfo.Column("auth_key", "TEXT", false, 0, null, 1));
        columns.put("file_size", new TableInfo.Column("file_size", "INTEGER", false, 0, null, 1));
        columns.put("downloaded_size", new TableInfo.Column("downloaded_size", "INTEGER", false, 0, null, 1));
        columns.put("failedReason", new TableInfo.Column("failedReason", "INTEGER", false, 0, null, 1));
        columns.put("allows_cellular_access", new TableInfo.Column("allows_cellular_access", "INTEGER", false, 0, null, 1));
        HashSet<TableInfo.ForeignKey> _foreignKeysDownloadItemEntity = new HashSet<>(0);
        HashSet<TableInfo.Index> _indicesDownloadItemEntity = new HashSet<>(1);
        _indicesDownloadItemEntity.add(new TableInfo.Index("index_DownloadItemEntity_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        TableInfo _infoDownloadItemEntity = new TableInfo("DownloadItemEntity", _columnsDownloadItemEntity, _foreignKeysDownloadItemEntity, _indicesDownloadItemEntity);
        // Reads the table's actual columns, foreign keys and indices from the open database.
        TableInfo _existingDownloadItemEntity = TableInfo.read(db, "DownloadItemEntity");
        // Any difference in a column, the index or its uniqueness makes the schema invalid, and
        // Room reports the expected and found descriptions carried in the message.
        if (!_infoDownloadItemEntity.equals(_existingDownloadItemEntity)) {
            return new RoomOpenHelper.ValidationResult(false, "DownloadItemEntity(com.peldavo.nplayer.sdk.DownloadItemEntity).\n Expected:\n" + _infoDownloadItemEntity + "\n Found:\n" + _existingDownloadItemEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
    }
}
