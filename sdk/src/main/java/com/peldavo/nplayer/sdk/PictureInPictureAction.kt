package com.peldavo.nplayer.sdk

/**
 * The actions of the picture-in-picture window. Each is sent as a broadcast whose action is the
 * entry's name, which is also what the fragment's receiver filters.
 */
enum class PictureInPictureAction {
    SEEK_BACK, PAUSE, PLAY, SEEK_FORWARD;

    val intentAction: String get() = name
}
