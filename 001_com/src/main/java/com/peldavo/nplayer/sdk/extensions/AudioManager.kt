/*
 * Exposes the music stream volume as a fraction of its maximum; e.g. setting 0.5 with maximum 15
 * stores round(7.5) = 8.
 */
package com.peldavo.nplayer.sdk.extensions

import android.media.AudioManager
import kotlin.math.roundToInt

internal var AudioManager.deviceVolume: Float
    get() = getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
    set(newValue) {
        setStreamVolume(AudioManager.STREAM_MUSIC, (newValue * getStreamMaxVolume(AudioManager.STREAM_MUSIC)).roundToInt(), 0)
    }
