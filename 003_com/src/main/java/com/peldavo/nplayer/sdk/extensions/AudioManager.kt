/*
 * Presents the music stream volume as a fraction from 0 to 1, scaled by the stream maximum and
 * rounded when written, with no flags passed.
 */
package com.peldavo.nplayer.sdk.extensions

import android.media.AudioManager
import kotlin.math.roundToInt

var AudioManager.deviceVolume: Float
    get() = getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
    set(value) {
        setStreamVolume(
            AudioManager.STREAM_MUSIC,
            (value * getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()).roundToInt(),
            0
        )
    }
