package com.peldavo.nplayer.sdk

/**
 * The controls a player gesture can drive. Undefined means no gesture is active.
 */
internal object GestureControls {
    enum class ControlAction {
        Undefined,
        Scrub,
        AudioVolume,
        ScreenBrightness,
        SubtitlePosition,
        SubtitleScale,
        VideoScale,
        VideoPan,
    }
}
