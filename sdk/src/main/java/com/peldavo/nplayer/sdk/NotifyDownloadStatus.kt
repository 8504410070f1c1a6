package com.peldavo.nplayer.sdk

/**
 * Download states reported to the DRM agent through DrmAgent.notifyDownloadStatus.
 */
enum class NotifyDownloadStatus {
    Started,
    Completed,
    Failed,
    Canceled,
}
