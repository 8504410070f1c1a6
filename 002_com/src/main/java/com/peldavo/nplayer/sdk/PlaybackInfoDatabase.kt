/*
 * Room database holding only the PlaybackInfoEntity table at schema version 1, exposing its DAO,
 * with schema export turned off.
 */
package com.peldavo.nplayer.sdk

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [PlaybackInfoEntity::class], version = 1, exportSchema = false)
internal abstract class PlaybackInfoDatabase : RoomDatabase() {
    abstract fun playbackInfoEntityDao(): PlaybackInfoEntityDao
}
