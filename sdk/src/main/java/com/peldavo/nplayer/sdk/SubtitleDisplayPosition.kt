package com.peldavo.nplayer.sdk

/** Where subtitles are laid out: over the video picture or over the whole screen. */
enum class SubtitleDisplayPosition { OnVideo, OnScreen }
