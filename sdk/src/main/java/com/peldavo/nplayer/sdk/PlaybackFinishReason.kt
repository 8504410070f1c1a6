package com.peldavo.nplayer.sdk

/** Why a playback finished, as sent with onPlaybackFinish and the playback-finished broadcast. */
enum class PlaybackFinishReason { Ended, UserExited, Error }
