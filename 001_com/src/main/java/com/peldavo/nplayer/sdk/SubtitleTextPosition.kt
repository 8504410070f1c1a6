package com.peldavo.nplayer.sdk

/**
 * Pixel positions are divided by the view height before reaching the page, so both variants end up
 * as a fraction.
 */
sealed class SubtitleTextPosition {

    /**
     *  Position in pixels
     */
    data class Pixel(val pixel: Float) : SubtitleTextPosition()

    /**
     *  Position in fraction where 0 being top and 1 being bottom
     */
    data class Fraction(val fraction: Float) : SubtitleTextPosition()
}
