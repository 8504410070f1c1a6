package com.peldavo.nplayer.sdk

import android.net.Uri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * pk defaults to 0 so Room assigns it on insert, while id is a random UUID that the unique index
 * keeps distinct.
 */
@Entity(indices = [Index(value = ["id"], unique = true)])
data class DownloadItemEntity(
    @PrimaryKey(autoGenerate = true)
    val pk : Int = 0,

    val id : UUID = UUID.randomUUID(),

    @ColumnInfo("from_url")
    val fromUri : String,

    @ColumnInfo("to_url")
    val toUri : String,

    @ColumnInfo("display_path")
    val displayPath : String,

    var status : String,

    @ColumnInfo("task_id")
    var taskId : Long? = null,

    @ColumnInfo("auth_key")
    var authKey : String? = null,

    @ColumnInfo("file_size")
    var fileSize : Long? = null,

    @ColumnInfo("downloaded_size")
    var downloadedSize : Long? = null,

    var failedReason : Int? = null,

    @ColumnInfo("allows_cellular_access")
    var allowsCellularAccess : Boolean? = null
) {
    /**
     * Status.valueOf throws if the stored status string is not the exact name of a Status
     * constant. Progress is built only when both sizes are present, so downloadedSize 500 with
     * fileSize null gives null progress. failedReason goes through fromRawValue only when it is
     * not null.
     */
    fun toDomain() : DownloadItem {
        return DownloadItem(
            id = id,
            fromUri = Uri.parse(fromUri),
            toUri = Uri.parse(toUri),
            status = DownloadItem.Status.valueOf(status),
            displayPath = displayPath,
            progress = downloadedSize?.let { downloadedSize ->  fileSize?.let { fileSize -> DownloadItem.Progress(downloadedSize, fileSize) } },
            failedReason = failedReason?.let { failedReason -> DownloadItem.FailedReason.fromRawValue(failedReason) }
        )
    }
}
