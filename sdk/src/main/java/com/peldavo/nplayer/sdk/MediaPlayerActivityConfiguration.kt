package com.peldavo.nplayer.sdk

import java.time.Duration

/**
 * How presentMediaPlayer sets up the player screen. The defaults are those of
 * MediaPlayerBaseFragment.Parameters, which this configuration is turned into.
 */
data class MediaPlayerActivityConfiguration(
    val defaultPlaybackRate: Float = 1f,
    val seekBackwardIncrement: Duration = Duration.ofSeconds(10),
    val seekForwardIncrement: Duration = Duration.ofSeconds(10),
    val allowsCellularAccess: Boolean = true,
    val allowsBackgroundPlayback: Boolean = false,
    val allowsPictureInPicturePlayback: Boolean = true,
    val controllerShowTimeout: Duration = Duration.ofSeconds(5),
    val screenOrientationLock: ScreenOrientationLock = ScreenOrientationLock.Off,
) {
    /** The orientation the player screen keeps; Off follows the sensor. */
    enum class ScreenOrientationLock { Portrait, Landscape, Off }

    companion object {
        val defaultConfiguration: MediaPlayerActivityConfiguration
            get() = MediaPlayerActivityConfiguration()
    }
}
