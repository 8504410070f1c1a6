package com.peldavo.nplayer.sdk

/**
 * Download state reported to the DRM agent for items downloaded with an auth key.
 */
enum class NotifyDownloadStatus {
    Started,
    Completed,
    Failed,
    Canceled
}
