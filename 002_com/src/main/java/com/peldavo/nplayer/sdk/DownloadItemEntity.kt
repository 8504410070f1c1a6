package com.peldavo.nplayer.sdk

import android.net.Uri
import androidx.room.Entity
import androidx.room.Index
import java.util.UUID

@Entity(indices = [Index("id", unique = true)])
internal data class DownloadItemEntity(
    @androidx.room.PrimaryKey(true)
    val pk: Int = 0,
    val id: UUID = UUID.randomUUID(),
    val fromUri: String,
    val toUri: String,
    val displayPath: String,
    var status: String,
    var taskId: Long? = null,
    var authKey: String? = null,
    var fileSize: Long? = null,
    var downloadedSize: Long? = null,
    var failedReason: Int? = null,
    var allowsCellularAccess: Boolean? = null,
) {
    fun toDomain(): DownloadItem {
        // The status must equal a Status enum name, or valueOf throws IllegalArgumentException.
        return DownloadItem(
            id,
            Uri.parse(fromUri),
            Uri.parse(toUri),
            DownloadItem.Status.valueOf(status),
            displayPath,
            if (downloadedSize != null && fileSize != null) {
                // Progress needs both sizes, so 40 downloaded of 100 bytes gives Progress(40,
                // 100).
                DownloadItem.Progress(
                    downloadedSize!!,
                    fileSize!!
                )
            } else {
                null
            },
            failedReason?.let { DownloadItem.FailedReason.fromRawValue(it) },
        )
    }
}
