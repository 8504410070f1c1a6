/*
 * Room database, schema version 2, holding only DownloadItemEntity and exposing its DAO; the
 * schema is not exported.
 */
package com.peldavo.nplayer.sdk

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [DownloadItemEntity::class], version = 2, exportSchema = false)
abstract class DownloadDatabase : RoomDatabase() {
    abstract fun downloadItemEntityDao(): DownloadItemEntityDao
}
