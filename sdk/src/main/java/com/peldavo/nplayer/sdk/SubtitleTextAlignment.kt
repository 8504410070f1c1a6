package com.peldavo.nplayer.sdk

/** Which edge of the subtitle text a position refers to. */
enum class SubtitleTextAlignment { Top, Bottom }
