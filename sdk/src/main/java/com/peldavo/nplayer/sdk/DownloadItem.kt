package com.peldavo.nplayer.sdk

import android.net.Uri
import java.util.UUID

/**
 * One download as listeners and callers see it; DownloadItemEntity.toDomain builds it from its row.
 */
data class DownloadItem(
    val id: UUID,
    val fromUri: Uri,
    val toUri: Uri,
    val status: Status,
    val displayPath: String,
    val progress: Progress?,
    val failedReason: FailedReason?,
) {
    /**
     * value is the text stored in the status column, the constant's own name, so valueOf reads it back.
     */
    enum class Status(val value: String) {
        Pending("Pending"),
        Downloading("Downloading"),
        Paused("Paused"),
        Completed("Completed"),
        Failed("Failed"),
    }

    data class Progress(val downloadedSize: Long, val fileSize: Long)

    /**
     * rawValue is the stored failedReason: a system DownloadManager reason, a MediaPlayerException
     * error code, or 1000 for any other error.
     */
    data class FailedReason(val rawValue: Int) {
        companion object {
            fun fromRawValue(rawValue: Int): FailedReason = FailedReason(rawValue)
        }
    }
}
