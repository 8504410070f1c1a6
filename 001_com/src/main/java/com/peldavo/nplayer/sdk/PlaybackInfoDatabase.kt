/*
 * Room database, version 1, with PlaybackInfoEntity rows, one DAO accessor and no exported schema.
 */
package com.peldavo.nplayer.sdk

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [PlaybackInfoEntity::class], version = 1, exportSchema = false)
internal abstract class PlaybackInfoDatabase : RoomDatabase() {
    abstract fun playbackInfoEntityDao(): PlaybackInfoEntityDao
}
