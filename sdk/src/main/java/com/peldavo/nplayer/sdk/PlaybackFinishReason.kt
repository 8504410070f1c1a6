package com.peldavo.nplayer.sdk

/**
 * Why the playback of a media item finished.
 */
enum class PlaybackFinishReason {
    Ended,
    UserExited,
    Error
}
