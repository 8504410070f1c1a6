package app.model

/**
 * A session log record sent to the DRM agent: [Playing], [Paused], [Stopped] or [Seeking].
 */
sealed class PlaybackState
