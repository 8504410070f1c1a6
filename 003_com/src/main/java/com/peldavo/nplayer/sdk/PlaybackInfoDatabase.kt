/*
 * Room database at schema version 1, with PlaybackInfoEntity as its only table, reached through
 * playbackInfoEntityDao.
 */
package com.peldavo.nplayer.sdk

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [PlaybackInfoEntity::class], version = 1, exportSchema = false)
internal abstract class PlaybackInfoDatabase : RoomDatabase() {
    abstract fun playbackInfoEntityDao(): PlaybackInfoEntityDao
}
