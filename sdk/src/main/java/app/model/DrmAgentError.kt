package app.model

/** Errors the native agent reports; the binding lifts them through DrmAgentError.errorHandler. */
typealias DrmAgentError = drm.DrmError

typealias AuthMode = com.peldavo.nplayer.sdk.AuthKeyFor
typealias DownloadStatusCallback = com.peldavo.nplayer.sdk.NotifyDownloadStatus
typealias PlaybackFinishReason = com.peldavo.nplayer.sdk.PlaybackFinishReason
typealias DrmAgentWatermarkPosition = com.peldavo.nplayer.sdk.WatermarkSettings.Position
