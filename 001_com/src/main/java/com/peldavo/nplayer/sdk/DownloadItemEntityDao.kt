/*
 * Room data-access interface for download rows: reads of every row, by UUID, by task id or by
 * status name, plus insert, update and deletes.
 */
package com.peldavo.nplayer.sdk

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import java.util.UUID

@Dao
interface DownloadItemEntityDao {
    @Query("SELECT * FROM DownloadItemEntity")
    fun getAll(): List<DownloadItemEntity>

    /**
     * The unique index on id means at most one row can match.
     */
    @Query("SELECT * FROM DownloadItemEntity WHERE id = :id")
    fun findById(id: UUID): DownloadItemEntity?

    @Query("SELECT * FROM DownloadItemEntity WHERE task_id = :taskId")
    fun findByTaskId(taskId: Long): DownloadItemEntity?

    @Query("SELECT * FROM DownloadItemEntity WHERE status = :status")
    fun getAllByStatus(status: String): List<DownloadItemEntity>

    /**
     * Insert uses Room's default abort strategy, so an entity whose id is already stored causes an
     * exception.
     */
    @Insert
    fun insert(entity: DownloadItemEntity)

    /**
     * Update and delete match rows by the primary key pk, so the entity passed in needs the pk
     * that was read back from the database.
     */
    @Update
    fun update(entity: DownloadItemEntity)

    @Delete
    fun deleteMany(vararg users: DownloadItemEntity)

    /**
     * WHERE 1 is true for every row, so all downloads are removed.
     */
    @Query("DELETE FROM DownloadItemEntity WHERE 1")
    fun deleteAll()
}
