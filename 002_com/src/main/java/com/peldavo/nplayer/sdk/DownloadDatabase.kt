/*
 * Room database at schema version 2 that stores only DownloadItemEntity rows and exposes their
 * DAO.
 */
package com.peldavo.nplayer.sdk

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(version = 2, entities = [DownloadItemEntity::class], exportSchema = false)
internal abstract class DownloadDatabase : RoomDatabase() {
    abstract fun downloadItemEntityDao(): DownloadItemEntityDao
}
