/*
 * Gives a subtitle position either in absolute pixels or as a fraction.
 */
package com.peldavo.nplayer.sdk

sealed class SubtitleTextPosition {
    data class Pixel(val pixel: Float) : SubtitleTextPosition()
    data class Fraction(val fraction: Float) : SubtitleTextPosition()
}
