/*
 * Declares the Room queries on PlaybackInfoEntity rows keyed by uri: read every row or one row,
 * upsert one row, delete given rows or every row.
 */
package com.peldavo.nplayer.sdk

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface PlaybackInfoEntityDao {

    @Query("SELECT * FROM PlaybackInfoEntity")
    fun loadAll(): Array<PlaybackInfoEntity>

    @Query("SELECT * FROM PlaybackInfoEntity WHERE uri = :uri")
    fun findBy(uri: String): PlaybackInfoEntity?

    @Upsert
    fun upsert(entity: PlaybackInfoEntity)

    @Delete
    fun deleteMany(vararg entities: PlaybackInfoEntity)

    /**
     * WHERE 1 is true for every row, so this empties the table.
     */
    @Query("DELETE FROM PlaybackInfoEntity WHERE 1")
    fun deleteAll()
}
