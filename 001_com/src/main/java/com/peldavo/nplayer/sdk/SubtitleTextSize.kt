/*
 * Describes subtitle text size either as absolute pixels or as a multiple of 16 px, and can scale
 * either form. px turns both forms into pixels, and times keeps the original form.
 */
package com.peldavo.nplayer.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class SubtitleTextSize : Parcelable {

    /**
     * Size in pixel
     */
    @Parcelize
    data class Pixel(val pixel: Float) : SubtitleTextSize()

    /**
     * Size in proportions to the default text size (16px)
     */
    @Parcelize
    data class Scale(val scale: Float) : SubtitleTextSize()

    /**
     * Scale is multiplied by 16, so Scale(2f) gives 32f and Pixel(2f) gives 2f.
     */
    val px: Float
        get() = when (this) {
            is Pixel -> pixel
            is Scale -> scale * DEFAULT_FONT_PIXEL_SIZE
        }

    operator fun times(factor: Float): SubtitleTextSize {
        return when (this) {
            is Pixel -> Pixel(pixel * factor)
            is Scale -> Scale(scale * factor)
        }
    }

    companion object {
        const val DEFAULT_FONT_PIXEL_SIZE = 16f

        val DEFAULT: SubtitleTextSize = Pixel(DEFAULT_FONT_PIXEL_SIZE)
    }
}
